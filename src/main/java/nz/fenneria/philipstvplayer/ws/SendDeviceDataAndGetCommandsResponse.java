/*
 * Reply wrapper whose SendDeviceDataAndGetCommandsResult element holds the commands to run; the
 * getter returns null when that element is absent.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SendDeviceDataAndGetCommandsResponse {

    @JsonProperty("SendDeviceDataAndGetCommandsResult")
    protected ArrayOfCommandToRun sendDeviceDataAndGetCommandsResult;

    public ArrayOfCommandToRun getSendDeviceDataAndGetCommandsResult() {
        return sendDeviceDataAndGetCommandsResult;
    }

    public void setSendDeviceDataAndGetCommandsResult(ArrayOfCommandToRun value) {
        this.sendDeviceDataAndGetCommandsResult = value;
    }

}
