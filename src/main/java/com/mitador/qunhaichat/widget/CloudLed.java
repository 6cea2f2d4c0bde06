package com.mitador.qunhaichat.widget;

import android.hardware.Camera;

/**
 * Turns the camera flash into a torch. m_isOn makes repeated turnOn or turnOff calls no-ops, so
 * the camera is opened at most once per on/off cycle.
 */
public class CloudLed {
	boolean m_isOn = false;
	public boolean getIsOn(){
		return m_isOn;
	}
	Camera m_Camera;
	public void turnOn(){
		if(!m_isOn){
			try {
				m_Camera = Camera.open();
				Camera.Parameters mParameters = m_Camera.getParameters();
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				m_Camera.setParameters(mParameters);
				// The flag is set once the torch is on, so a camera that fails to open leaves
				// the object off.
				m_isOn = true;
			} catch (Exception e) {
				// a camera that opened but took no torch mode is let go again
				if (m_Camera != null) {
					m_Camera.release();
				}
			}
		}
	}
	public void turnOff(){
		if(m_isOn){
			// Any failure here is swallowed after the flag is cleared, so the object always
			// reports off afterwards, and the camera is released either way.
			m_isOn = false;
			try {
				Camera.Parameters mParameters = m_Camera.getParameters();
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				m_Camera.setParameters(mParameters);
			} catch (Exception e) {

			} finally {
				m_Camera.release();
			}
		}
	}
}
