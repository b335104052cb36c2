/*
 * Reply wrapper whose GetInformationBarResult element holds the bar's styling and items; the
 * getter returns null when that element is absent.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetInformationBarResponse {

    @JsonProperty("GetInformationBarResult")
    protected InformationBarItems getInformationBarResult;

    public InformationBarItems getGetInformationBarResult() {
        return getInformationBarResult;
    }

    public void setGetInformationBarResult(InformationBarItems value) {
        this.getInformationBarResult = value;
    }

}
