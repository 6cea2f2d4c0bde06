/*
 * Checks CloudLed's torch on Robolectric's shadow camera. turnOn opens a camera in torch mode, and
 * a second turnOn keeps that same camera. turnOff sets the flash off and releases the camera. The
 * torch mode set again after release survives the second turnOff, which shows that call leaves the
 * released camera alone.
 */
package com.mitador.qunhaichat.widget;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudLedTest {

    @Test
    public void torchTurnsOnAndOffOnce() {
        CloudLed led = new CloudLed();
        led.turnOn();
        Camera camera = led.m_Camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(led.getIsOn());
        led.turnOn();
        assertSame(camera, led.m_Camera);

        led.turnOff();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(led.getIsOn());
        camera.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        led.turnOff();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }
}
