/*
 * Forwards each candidate point the ZXing decoder reports during a scan to the ErcodeScanView
 * given at construction, which collects it through addPossibleResultPoint.
 */
package com.mitador.qunhaichat.ercode;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.mitador.qunhaichat.activity.ErcodeScanView;

/**
 * 回调接口。
 */
public final class ViewfinderResultPointCallback implements ResultPointCallback {

    private final ErcodeScanView viewfinderView;

    public ViewfinderResultPointCallback(ErcodeScanView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinderView.addPossibleResultPoint(point);
    }

}
