package ak.im.listener;

import java.util.List;

import ak.im.module.FirmwareVersionResult;

/** Takes the results of a firmware version request once the request has completed. */
public interface FirmwareRequestCompleteListener {
    void onRequestComplete(List<FirmwareVersionResult> results);
}
