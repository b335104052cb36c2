/*
 * Sends SOAP requests to the digital signage web service and turns the replies into the generated
 * ws types. A call builds an envelope by string concatenation and posts it through NetworkUtils to
 * Global.APP_SETTINGS.domainName plus WEB_SERVICE_PATH, with a matching SOAPAction. An empty reply
 * raises DSException; otherwise Utils.getSoapBody extracts the body and Utils.xmlToObject maps it
 * to a response wrapper whose single result is returned. The two login calls also inspect that
 * result for error fields. The class holds no state; the domain name is read at call time, so it
 * must be set before any call.
 */
package nz.fenneria.philipstvplayer.helper;

import android.text.TextUtils;

import java.util.Date;

import nz.fenneria.philipstvplayer.Global;
import nz.fenneria.philipstvplayer.model.DSException;
import nz.fenneria.philipstvplayer.util.NetworkUtils;
import nz.fenneria.philipstvplayer.util.Utils;
import nz.fenneria.philipstvplayer.ws.ArrayOfCommandToRun;
import nz.fenneria.philipstvplayer.ws.ArrayOfDigitalSignageSlide;
import nz.fenneria.philipstvplayer.ws.ArrayOfTimeslot;
import nz.fenneria.philipstvplayer.ws.ArrayOfTimeslotWithFullFileList;
import nz.fenneria.philipstvplayer.ws.AuthToken;
import nz.fenneria.philipstvplayer.ws.GetAuthTokenWithUniqueDeviceIdResponse;
import nz.fenneria.philipstvplayer.ws.GetInformationBarResponse;
import nz.fenneria.philipstvplayer.ws.GetLoginFromAuthCodeResponse;
import nz.fenneria.philipstvplayer.ws.GetLoginFromAuthCodeResult;
import nz.fenneria.philipstvplayer.ws.GetNext24HoursSlidesWithFullFileListResponse;
import nz.fenneria.philipstvplayer.ws.GetSlidesChangesSecondsAgoResponse;
import nz.fenneria.philipstvplayer.ws.InformationBarItems;
import nz.fenneria.philipstvplayer.ws.SendDeviceDataAndGetCommandsResponse;
import nz.fenneria.philipstvplayer.ws.SlideChanges;

public class WebServiceHelper {

    /**
     * Appended straight after the configured domain name with no separator handling, so a domain
     * ending in '/' produces '//Modules/...'.
     */
    public static final String WEB_SERVICE_PATH = "/Modules/DigitalSignage/WebService/DigitalSignage.asmx";

    public static ArrayOfDigitalSignageSlide getAllSlides(String authToken) {
        throw new UnsupportedOperationException();
    }

    /**
     * Calls the GetNext24HoursSlidesWithFullFileList operation and returns its timeslot list. The
     * token goes into the envelope as given. Network and parsing failures propagate through the
     * declared Throwable; only an empty reply is turned into DSException here.
     */
    public static ArrayOfTimeslotWithFullFileList getNext24HoursSlidesWithFullFileList(String authToken) throws Throwable {
        // POST to web service
        String post = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body>" +
                "<GetNext24HoursSlidesWithFullFileList xmlns=\"http://tempuri.org/\">" +
                "<authToken>" + authToken + "</authToken>" +
                "</GetNext24HoursSlidesWithFullFileList>" +
                "</soap:Body>" +
                "</soap:Envelope>";
        // The third argument is the SOAPAction value, kept equal to the envelope's namespace plus
        // the body element name used above.
        String response = NetworkUtils.postDataAndReturnXml(Global.APP_SETTINGS.domainName + WEB_SERVICE_PATH, post, "http://tempuri.org/GetNext24HoursSlidesWithFullFileList");
        // TextUtils.isEmpty treats both null and "" as empty, so a missing reply and a zero-length
        // one both stop here before reaching the parser.
        if(TextUtils.isEmpty(response)) {
            throw new DSException("Server returned empty response");
        }
        // Get result
        GetNext24HoursSlidesWithFullFileListResponse result = Utils.xmlToObject(Utils.getSoapBody(response), GetNext24HoursSlidesWithFullFileListResponse.class);
        return result.getGetNext24HoursSlidesWithFullFileListResult();
    }

    public static ArrayOfTimeslot getNext24HoursSlides(String authToken) throws Throwable {
        throw new UnsupportedOperationException();
    }

    public static SlideChanges getSlidesChanges(String authToken, int lastIndexId, Date lastCheck) {
        throw new UnsupportedOperationException();
    }

    /**
     * Asks for slide changes given a slide id and a look-back window in seconds. Both ints are
     * written as plain decimal text, so slideId 12 and secondsAgo 300 become
     * <slideId>12</slideId><secondsAgo>300</secondsAgo>.
     */
    public static SlideChanges getSlidesChangesSecondsAgo(String authToken, int slideId, int secondsAgo) throws Throwable {
        // POST to web service
        String post = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body>" +
                "<GetSlidesChangesSecondsAgo xmlns=\"http://tempuri.org/\">" +
                "<authToken>" + authToken + "</authToken>" +
                "<slideId>" + slideId + "</slideId>" +
                "<secondsAgo>" + secondsAgo + "</secondsAgo>" +
                "</GetSlidesChangesSecondsAgo>" +
                "</soap:Body>" +
                "</soap:Envelope>";
        String response = NetworkUtils.postDataAndReturnXml(Global.APP_SETTINGS.domainName + WEB_SERVICE_PATH, post, "http://tempuri.org/GetSlidesChangesSecondsAgo");
        if(TextUtils.isEmpty(response)) {
            throw new DSException("Server returned empty response");
        }
        // Get result
        GetSlidesChangesSecondsAgoResponse result = Utils.xmlToObject(Utils.getSoapBody(response), GetSlidesChangesSecondsAgoResponse.class);
        return result.getGetSlidesChangesSecondsAgoResult();
    }

    /**
     * Uses the same post, empty-check and unwrap sequence. No error fields are inspected, so the
     * caller receives whatever result the service sent.
     */
    public static InformationBarItems getInformationBar(String authToken) throws Throwable {
        // POST to web service
        String post = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body>" +
                "<GetInformationBar xmlns=\"http://tempuri.org/\">" +
                "<authToken>" + authToken + "</authToken>" +
                "</GetInformationBar>" +
                "</soap:Body>" +
                "</soap:Envelope>";
        String response = NetworkUtils.postDataAndReturnXml(Global.APP_SETTINGS.domainName + WEB_SERVICE_PATH, post, "http://tempuri.org/GetInformationBar");
        if(TextUtils.isEmpty(response)) {
            throw new DSException("Server returned empty response");
        }
        // Get result
        GetInformationBarResponse result = Utils.xmlToObject(Utils.getSoapBody(response), GetInformationBarResponse.class);
        return result.getGetInformationBarResult();
    }

    public static ArrayOfCommandToRun sendDeviceDataAndGetCommands(String authToken, String os, String bucket, String deviceData, String availableCommands) {
        throw new UnsupportedOperationException();
    }

    /**
     * Posts the SendDeviceDataAndGetCommands operation with the unique id, OS, device data and
     * available commands, and returns the command list from the reply. Every argument is inserted
     * as given, so deviceData and availableCommands must already be valid XML element content.
     */
    public static ArrayOfCommandToRun sendDeviceData(String authToken, String uniqueId, String os, String deviceData, String availableCommands) throws Throwable {
        // POST to web service
        String post = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body>" +
                "<SendDeviceDataAndGetCommands xmlns=\"http://tempuri.org/\">" +
                "<authToken>" + authToken + "</authToken>" +
                "<uniqueId>" + uniqueId + "</uniqueId>" +
                "<os>" + os + "</os>" +
                "<deviceData>" + deviceData + "</deviceData>" +
                "<availableCommands>" + availableCommands + "</availableCommands>" +
                "</SendDeviceDataAndGetCommands>" +
                "</soap:Body>" +
                "</soap:Envelope>";
        String response = NetworkUtils.postDataAndReturnXml(Global.APP_SETTINGS.domainName + WEB_SERVICE_PATH, post, "http://tempuri.org/SendDeviceDataAndGetCommands");
        if(TextUtils.isEmpty(response)) {
            throw new DSException("Server returned empty response");
        }
        // Get result
        SendDeviceDataAndGetCommandsResponse result = Utils.xmlToObject(Utils.getSoapBody(response), SendDeviceDataAndGetCommandsResponse.class);
        return result.getSendDeviceDataAndGetCommandsResult();
    }

    /**
     * Exchanges credentials for an AuthToken. Only username and password are escaped;
     * uniqueDeviceId and apiVersion go in as given. Android's htmlEncode turns "a<b" into
     * "a&lt;b".
     */
    public static AuthToken getAuthTokenWithUniqueDeviceId(String username, String password, String uniqueDeviceId, String apiVersion) throws Throwable {
        // Escape user-entered credentials so they can't break the XML request
        String escapedUsername = username == null ? null : TextUtils.htmlEncode(username);
        // A null credential stays null, and string concatenation then writes the four letters null
        // into the element.
        String escapedPassword = password == null ? null : TextUtils.htmlEncode(password);
        // POST to web service
        String post = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body>" +
                "<GetAuthTokenWithUniqueDeviceId xmlns=\"http://tempuri.org/\">" +
                "<username>" + escapedUsername + "</username>" +
                "<password>" + escapedPassword + "</password>" +
                "<uniqueDeviceId>" + uniqueDeviceId + "</uniqueDeviceId>" +
                "<apiVersion>" + apiVersion + "</apiVersion>" +
                "</GetAuthTokenWithUniqueDeviceId>" +
                "</soap:Body>" +
                "</soap:Envelope>";
        String response = NetworkUtils.postDataAndReturnXml(Global.APP_SETTINGS.domainName + WEB_SERVICE_PATH, post, "http://tempuri.org/GetAuthTokenWithUniqueDeviceId");
        if(TextUtils.isEmpty(response)) {
            throw new DSException("Server returned empty response");
        }
        // Get result
        GetAuthTokenWithUniqueDeviceIdResponse result = Utils.xmlToObject(Utils.getSoapBody(response), GetAuthTokenWithUniqueDeviceIdResponse.class);
        AuthToken resultAuthToken = result.getGetAuthTokenWithUniqueDeviceIdResult();
        // A reply that parses but holds no token element is treated as a failure rather than
        // returned.
        if(resultAuthToken == null) {
            throw new DSException("Server returned empty auth token response");
        }
        // Parsed as (code set and not "0") || message set, since && binds tighter than ||. With
        // code "0" and an empty message the token is returned. With code "5" and an empty message
        // it throws with that empty message. Any non-empty message throws, whatever the code.
        if(!TextUtils.isEmpty(resultAuthToken.getErrorCode()) && !resultAuthToken.getErrorCode().equals("0") || !TextUtils.isEmpty(resultAuthToken.getErrorMessage())) {
            throw new DSException(resultAuthToken.getErrorMessage());
        }
        return resultAuthToken;
    }

    /**
     * Looks up login details for an auth code, which is inserted as given. Unlike
     * getAuthTokenWithUniqueDeviceId, only the error message decides failure; there is no
     * error-code check.
     */
    public static GetLoginFromAuthCodeResult getLoginFromAuthCode(String authCode) throws Throwable {
        String post = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body>" +
                "<GetLoginFromAuthCode xmlns=\"http://tempuri.org/\">" +
                "<authCode>" + authCode + "</authCode>" +
                "</GetLoginFromAuthCode>" +
                "</soap:Body>" +
                "</soap:Envelope>";
        String response = NetworkUtils.postDataAndReturnXml(Global.APP_SETTINGS.domainName + WEB_SERVICE_PATH, post, "http://tempuri.org/GetLoginFromAuthCode");
        if(TextUtils.isEmpty(response)) {
            throw new DSException("Server returned empty response");
        }
        // Get result
        GetLoginFromAuthCodeResponse result = Utils.xmlToObject(Utils.getSoapBody(response), GetLoginFromAuthCodeResponse.class);
        GetLoginFromAuthCodeResult resultLogin = result.getGetLoginFromAuthCodeResult();
        // A missing result element becomes DSException, so this method never returns null.
        if(resultLogin == null) {
            throw new DSException("Server returned empty login response");
        }
        if(!TextUtils.isEmpty(resultLogin.getErrorMessage())) {
            throw new DSException(resultLogin.getErrorMessage());
        }
        return resultLogin;
    }

}
