/*
 * Drives a display over SICP by turning named commands into framed byte messages, sending each
 * over a TCP socket on port 5000 and decoding the reply. Every public entry point funnels into
 * runCommand, which looks the name up in the shared Commands table, adds header and checksum,
 * retries up to three times and returns the reply payload for GET_ commands. The getters map
 * payload bytes to readable text through the input source table. The timer methods read a timer
 * page, patch its bytes and write it back by replacing the SET_ON_OFF_TIMER entry in Commands just
 * before sending it.
 */
package nz.fenneria.philipstvplayer.helper;

import android.text.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import nz.fenneria.philipstvplayer.model.DSException;
import nz.fenneria.philipstvplayer.model.DeviceData;
import nz.fenneria.philipstvplayer.model.OnOffTimer;
import nz.fenneria.philipstvplayer.util.Utils;

public class SicpHelper {
    //region Commands
    public final static String SET_MUTE = "SET_MUTE";
    public final static String SET_PORTRAIT = "SET_PORTRAIT";
    public final static String SET_LANDSCAPE = "SET_LANDSCAPE";
    public final static String SET_AUTO_ROTATE_LANDSCAPE_OSD = "SET_AUTO_ROTATE_LANDSCAPE_OSD";
    public final static String SET_AUTO_ROTATE_PORTRAIT_OSD = "SET_AUTO_ROTATE_PORTRAIT_OSD";
    public final static String SET_POWER_STATE_ON = "SET_POWER_STATE_ON";
    public final static String SET_POWER_STATE_OFF = "SET_POWER_STATE_OFF";
    public final static String SET_LOCK_USB = "SET_LOCK_USB";
    public final static String SET_UNLOCK_USB = "SET_UNLOCK_USB";
    public final static String GET_SICP_VERSION = "GET_SICP_VERSION";
    public final static String GET_PLATFORM_LABEL = "GET_PLATFORM_LABEL";
    public final static String GET_PLATFORM_VERSION = "GET_PLATFORM_VERSION";
    public final static String GET_MODEL_NUMBER = "GET_MODEL_NUMBER";
    public final static String GET_FW_VERSION = "GET_FW_VERSION";
    public final static String GET_BUILD_DATE = "GET_BUILD_DATE";
    public final static String GET_SERIAL_CODE = "GET_SERIAL_CODE";
    public final static String GET_CURRENT_INPUT_SOURCE = "GET_CURRENT_INPUT_SOURCE";
    public final static String GET_VIDEO_PARAMETERS = "GET_VIDEO_PARAMETERS";
    public final static String GET_POWER_STATE = "GET_POWER_STATE";
    public final static String GET_DISPLAY_ORIENTATION = "GET_DISPLAY_ORIENTATION";
    public final static String GET_INPUT_SOURCE_OPTIONS = "GET_INPUT_SOURCE_OPTIONS";
    public final static String GET_ON_OFF_TIMER_PAGE_1 = "GET_ON_OFF_TIMER_PAGE_1";
    public final static String GET_ON_OFF_TIMER_PAGE_2 = "GET_ON_OFF_TIMER_PAGE_2";
    public final static String GET_ON_OFF_TIMER_PAGE_3 = "GET_ON_OFF_TIMER_PAGE_3";
    public final static String GET_ON_OFF_TIMER_PAGE_4 = "GET_ON_OFF_TIMER_PAGE_4";
    public final static String GET_ON_OFF_TIMER_PAGE_5 = "GET_ON_OFF_TIMER_PAGE_5";
    public final static String GET_ON_OFF_TIMER_PAGE_6 = "GET_ON_OFF_TIMER_PAGE_6";
    public final static String GET_ON_OFF_TIMER_PAGE_7 = "GET_ON_OFF_TIMER_PAGE_7";
    public final static String SET_ON_OFF_TIMER = "SET_ON_OFF_TIMER";

    /**
     * Keyed by the input source byte the display reports. LinkedHashMap keeps the order 0x01 to
     * 0x18, which fixes the order of getInputSourceOptions and which key getInputSourceKey finds
     * first when names repeat, such as the empty ones.
     */
    private static final LinkedHashMap<Byte, String> inputSourceOptions = new LinkedHashMap<Byte, String>()
    {{
        put((byte) 0x01, "VIDEO");
        put((byte) 0x02, "S-VIDEO");
        put((byte) 0x03, "COMPONENT");
        put((byte) 0x04, "CVI 2 (not applicable)");
        put((byte) 0x05, "");
        put((byte) 0x06, "");
        put((byte) 0x07, "Display Port 2");
        put((byte) 0x08, "USB 2");
        put((byte) 0x09, "");
        put((byte) 0x0a, "Display Port 1");
        put((byte) 0x0b, "");
        put((byte) 0x0c, "USB 1");
        put((byte) 0x0d, "");
        put((byte) 0x0e, "");
        put((byte) 0x0f, "");
        put((byte) 0x10, "BROWSER");
        put((byte) 0x11, "SMARTCMS");
        put((byte) 0x12, "DMS (Digital Media Server)");
        put((byte) 0x13, "INTERNAL STORAGE");
        put((byte) 0x14, "Reserved");
        put((byte) 0x15, "Reserved");
        put((byte) 0x16, "Media Player");
        put((byte) 0x17, "PDF Player");
        put((byte) 0x18, "Custom");
    }};

    /**
     * Holds the message bytes for each command name; runCommand copies them after the three header
     * bytes. The table is static and shared, and updateOnOffTimer overwrites the SET_ON_OFF_TIMER
     * entry on each call, so its one-byte value here only holds until the first update. A name
     * missing from this table makes runCommand throw.
     */
    private final static Hashtable<String, byte[]> Commands = new Hashtable<String, byte[]>() {{
        put(SET_MUTE, new byte[]{});
        put(SET_PORTRAIT, new byte[]{});
        put(SET_LANDSCAPE, new byte[]{});
        put(SET_AUTO_ROTATE_LANDSCAPE_OSD, new byte[]{0x17, 0x01, 0x00, 0x00, 0x00});
        put(SET_AUTO_ROTATE_PORTRAIT_OSD , new byte[]{0x17, 0x01, 0x01, 0x00, 0x00});
        put(GET_SICP_VERSION, new byte[]{(byte) 0xA2, 0x00});
        put(GET_PLATFORM_LABEL, new byte[]{(byte) 0xA2, 0x01});
        put(GET_PLATFORM_VERSION, new byte[]{(byte) 0xA2, 0x02});
        put(GET_MODEL_NUMBER, new byte[]{(byte) 0xA1, 0x00});
        put(GET_FW_VERSION, new byte[]{(byte) 0xA1, 0x01});
        put(GET_BUILD_DATE, new byte[]{(byte) 0xA1, 0x02});
        put(GET_SERIAL_CODE, new byte[]{0x15});
        put(GET_CURRENT_INPUT_SOURCE, new byte[]{(byte) 0xAD});
        put(GET_VIDEO_PARAMETERS, new byte[]{0x33});
        put(GET_DISPLAY_ORIENTATION, new byte[]{0x16});
        put(GET_POWER_STATE, new byte[]{0x19});
        put(SET_POWER_STATE_ON, new byte[]{0x18, 0x02});
        put(SET_POWER_STATE_OFF, new byte[]{0x18, 0x01});
        put(GET_ON_OFF_TIMER_PAGE_1, new byte[]{0x5B, 0x01});
        put(GET_ON_OFF_TIMER_PAGE_2, new byte[]{0x5B, 0x02});
        put(GET_ON_OFF_TIMER_PAGE_3, new byte[]{0x5B, 0x03});
        put(GET_ON_OFF_TIMER_PAGE_4, new byte[]{0x5B, 0x04});
        put(GET_ON_OFF_TIMER_PAGE_5, new byte[]{0x5B, 0x05});
        put(GET_ON_OFF_TIMER_PAGE_6, new byte[]{0x5B, 0x06});
        put(GET_ON_OFF_TIMER_PAGE_7, new byte[]{0x5B, 0x07});
        put(SET_ON_OFF_TIMER, new byte[]{0x5A});
        put(SET_LOCK_USB, new byte[]{(byte) 0xF1, 0x01});
        put(SET_UNLOCK_USB, new byte[]{(byte) 0xF1, 0x00});
    }};

    /**
     * Sends the auto rotate command for the chosen orientation either on a new thread or on the
     * caller's thread; in both cases a failure from runCommand is logged rather than thrown.
     */
    public static void changeOrientation(final boolean landscape, boolean runInBackground)
    {
        DSLogger.addSlideLog("Auto adjusting orientation...");

        if(runInBackground) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        runCommand(landscape ? SicpHelper.SET_AUTO_ROTATE_LANDSCAPE_OSD : SicpHelper.SET_AUTO_ROTATE_PORTRAIT_OSD);
                    } catch (Throwable ex) {
                        DSLogger.addSlideLog("Failed to adjust orientation", ex);
                    }
                }
            }).start();
        } else {
            try {
                runCommand(landscape ? SicpHelper.SET_AUTO_ROTATE_LANDSCAPE_OSD : SicpHelper.SET_AUTO_ROTATE_PORTRAIT_OSD);
            } catch (Throwable ex) {
                DSLogger.addSlideLog("Failed to adjust orientation", ex);
            }
        }
    }

    /**
     * Reads the timer page first so that bytes this call does not touch, such as the other timer's
     * time on the same page, are written back unchanged. Byte 0 gets the page in its high nibble
     * and, unless resetting, 1 in its low nibble: page 3 gives toBinaryString "11", read as
     * decimal 11 and padded to "0011", joined with "0001" into "00110001" for
     * Utils.binaryStringToByte. A reset sets the chosen timer's hour and minute to 0x18 and 0x3c,
     * the pair the reader treats as an empty slot. The page must be 1 to 7, or no command matches.
     */
    public static void updateOnOffTimer(OnOffTimer onOffTimer, boolean isOnTimer, boolean isResetting
    ) throws Throwable {
        //Get the current parameters first
        byte[] parameters = runCommand("GET_ON_OFF_TIMER_PAGE_" + onOffTimer.page);

        //Build parameters
        //parameters[0]
        parameters[0] = Utils.binaryStringToByte(String.format("%04d", Integer.valueOf(Integer.toBinaryString(onOffTimer.page)))
                + String.format("%04d", Integer.valueOf(Integer.toBinaryString(isResetting ? parameters[0] : 1))));

        if(isOnTimer)
        {
            //Update parameters[1] and parameters[2] for On Timer
            parameters[1] = isResetting ? 0x18 : (byte)onOffTimer.hour;
            parameters[2] = isResetting ? 0x3c : (byte)onOffTimer.minute;

            if(!isResetting) {
                //Update Input source of on timer
                parameters[5] = getInputSourceKey(onOffTimer.inputSource);
            }
        }
        else
        {
            //Update parameters[3] and parameters[4] for Power Off Timer
            parameters[3] = isResetting ? 0x18 : (byte)onOffTimer.hour;
            parameters[4] = isResetting ? 0x3c : (byte)onOffTimer.minute;

            // The off timer writes Custom into byte 5 only when the page's on slot holds 0x18 and
            // 0x3c, so an active on timer keeps its input source. Looking up Custom yields key
            // 0x18.
            if(!isResetting && parameters[1] == 0x18 && parameters[2] == 0x3c) {
                //Update Input source of off timer always equals to Custom, unless the page's on timer uses it
                parameters[5] = getInputSourceKey("Custom");
            }
        }

        // Byte 6 holds the week flags: bit 0 every week, bits 1 to 7 Monday to Sunday, the same
        // positions getOnOffTimerLists reads. A reset leaves the flags as read.
        if(!isResetting) {

            //Update Flags
            parameters[6] = Utils.setBitOfByte(parameters[6], 0, onOffTimer.everyWeek);
            parameters[6] = Utils.setBitOfByte(parameters[6], 1, onOffTimer.monday);
            parameters[6] = Utils.setBitOfByte(parameters[6], 2, onOffTimer.tuesday);
            parameters[6] = Utils.setBitOfByte(parameters[6], 3, onOffTimer.wednesday);
            parameters[6] = Utils.setBitOfByte(parameters[6], 4, onOffTimer.thursday);
            parameters[6] = Utils.setBitOfByte(parameters[6], 5, onOffTimer.friday);
            parameters[6] = Utils.setBitOfByte(parameters[6], 6, onOffTimer.saturday);
            parameters[6] = Utils.setBitOfByte(parameters[6], 7, onOffTimer.sunday);
        }

        //Build params command
        byte[] paramsCommand = new byte[parameters.length + 1];
        // The message is the set opcode followed by every page byte as read, so n payload bytes
        // become an n + 1 byte message.
        paramsCommand[0] = 0x5a;
        System.arraycopy(parameters, 0, paramsCommand, 1, parameters.length);

        //Set On/Off Timer
        Commands.put(SET_ON_OFF_TIMER, paramsCommand);
        // Sends the entry just stored; as a SET_ command it expects a 6-byte acknowledgement and
        // yields no payload.
        runCommand(SET_ON_OFF_TIMER);
    }

    /**
     * Reads all seven pages in order and splits each into at most one on timer and one off timer,
     * both stamped with the page number. A page is skipped when its reply is empty, its first byte
     * is not 1, both slots hold 0x18 and 0x3c, or none of day bits 1 to 7 is set. A failing page
     * read throws out of the loop, leaving data untouched.
     */
    public static void getOnOffTimerLists(DeviceData data) throws Throwable {
        ArrayList<OnOffTimer> onTimers = new ArrayList<OnOffTimer>();
        ArrayList<OnOffTimer> offTimers = new ArrayList<OnOffTimer>();

        for(int i = 1; i <= 7; i++)
        {
            byte[] parameters = runCommand("GET_ON_OFF_TIMER_PAGE_" + i);
            if(parameters == null || parameters.length <= 0 || parameters[0] != 1) continue;

            //Exclude the empty params
            if(parameters[1] == 0x18 && parameters[3] == 0x18 && parameters[2] == 0x3c && parameters[4] == 0x3c) continue;

            //Exclude Flags == 0 params
            if(!Utils.getBitOfByte(parameters[6], 1) && !Utils.getBitOfByte(parameters[6], 2) &&
                    !Utils.getBitOfByte(parameters[6], 3) && !Utils.getBitOfByte(parameters[6], 4) &&
                    !Utils.getBitOfByte(parameters[6], 5) && !Utils.getBitOfByte(parameters[6], 6) &&
                    !Utils.getBitOfByte(parameters[6], 7)) continue;

            // An on timer also needs a nonzero input source byte; the off timer below has no such
            // check and leaves inputSource unset.
            if(!(parameters[1] == 0x18 && parameters[2] == 0x3c) && parameters[5] != 0) {
                //parameters[1] and parameters[2] for On Timer
                OnOffTimer onTimer = new OnOffTimer();
                onTimer.page = i;
                // A lone 0x18 hour or 0x3c minute is shown as 0, so bytes 0x07 and 0x3c read as
                // 7:00.
                onTimer.hour = parameters[1] == 0x18 ? 0 : parameters[1];
                onTimer.minute = parameters[2] == 0x3c ? 0 : parameters[2];
                onTimer.inputSource = getInputSourceText(parameters[5]);

                onTimer.everyWeek = Utils.getBitOfByte(parameters[6], 0);
                onTimer.monday = Utils.getBitOfByte(parameters[6], 1);
                onTimer.tuesday = Utils.getBitOfByte(parameters[6], 2);
                onTimer.wednesday = Utils.getBitOfByte(parameters[6], 3);
                onTimer.thursday = Utils.getBitOfByte(parameters[6], 4);
                onTimer.friday = Utils.getBitOfByte(parameters[6], 5);
                onTimer.saturday = Utils.getBitOfByte(parameters[6], 6);
                onTimer.sunday = Utils.getBitOfByte(parameters[6], 7);

                onTimers.add(onTimer);
            }

            if(!(parameters[3] == 0x18 && parameters[4] == 0x3c)) {
                //parameters[3] and parameters[4] for Power Off Timer
                OnOffTimer offTimer = new OnOffTimer();
                offTimer.page = i;
                offTimer.hour = parameters[3] == 0x18 ? 0 : parameters[3];
                offTimer.minute = parameters[4] == 0x3c ? 0 : parameters[4];

                offTimer.everyWeek = Utils.getBitOfByte(parameters[6], 0);
                offTimer.monday = Utils.getBitOfByte(parameters[6], 1);
                offTimer.tuesday = Utils.getBitOfByte(parameters[6], 2);
                offTimer.wednesday = Utils.getBitOfByte(parameters[6], 3);
                offTimer.thursday = Utils.getBitOfByte(parameters[6], 4);
                offTimer.friday = Utils.getBitOfByte(parameters[6], 5);
                offTimer.saturday = Utils.getBitOfByte(parameters[6], 6);
                offTimer.sunday = Utils.getBitOfByte(parameters[6], 7);

                offTimers.add(offTimer);
            }
        }

        // The lists are assigned only after all seven pages were read, so an exception mid-loop
        // keeps the previous lists.
        data.power_onTimerList = onTimers.toArray(new OnOffTimer[0]);
        data.power_offTimerList = offTimers.toArray(new OnOffTimer[0]);
    }

    /*
    Power State
     */
    public static String getPowerState() throws Throwable {
        // Only the first payload byte is read; an empty payload or any value besides 0x01 and 0x02
        // gives Unknown.
        byte[] powerState = runCommand(GET_POWER_STATE);
        if(powerState != null && powerState.length > 0){
            if(powerState[0] == 0x01) return "Inactive";
            if(powerState[0] == 0x02) return "Active";
        }

        return "Unknown";
    }

    /*
    Input Source Options
    */
    public static String getInputSourceOptions(){
        // Joins the names in key order; replacing ", Reserved" removes both reserved entries from
        // the list.
        return TextUtils.join(", ", SicpHelper.inputSourceOptions.values())
                .replace(", Reserved", "");
    }
    private static String getInputSourceText(byte inputSourceKey)
    {
        // Keys outside 0x01 to 0x18 give Unknown, while keys stored with an empty name give an
        // empty string.
        if(SicpHelper.inputSourceOptions.containsKey(inputSourceKey)){
            return SicpHelper.inputSourceOptions.get(inputSourceKey);
        }

        return "Unknown";
    }
    private static byte getInputSourceKey(String inputSourceName){

        // Scans keys in insertion order and returns the first whose name matches by
        // Utils.areStringsEqual; 0 when none matches, which is not a key in the table.
        Byte[] inputSourceKeys = SicpHelper.inputSourceOptions.keySet()
                .toArray(new Byte[0]);

        for(int i = 0; i < inputSourceKeys.length; i++){
            if(Utils.areStringsEqual(SicpHelper.inputSourceOptions.get(inputSourceKeys[i]), inputSourceName)) return inputSourceKeys[i];
        }

        return 0;
    }

    /*
    Current Input Source
     */
    public static String getCurrentInputSource() throws Throwable{
        // Decodes only the first payload byte through the input source table.
        byte[] currentInputSource = runCommand(GET_CURRENT_INPUT_SOURCE);
        if(currentInputSource != null && currentInputSource.length > 0){
            return getInputSourceText(currentInputSource[0]);
        }

        return "Unknown";
    }

    /*
    OSD Rotation
     */
    public static String getDisplayOrientation() throws Throwable {
        byte[] displayOrientation = runCommand(GET_DISPLAY_ORIENTATION);
        if(displayOrientation != null && displayOrientation.length > 0){
            // Builds a fixed summary from the first four payload bytes; a nonzero auto rotate,
            // image or window byte leaves an empty word after its label, while OSD rotation maps 0
            // to Landscape and anything else to Portrait.
            return "Auto Rotate: " + (displayOrientation[0] == 0x00 ? "Off" : "") +
                    ", OSD Rotation: " + (displayOrientation[1] == 0x00 ? "Landscape" : "Portrait") +
                    ", Image All: " + (displayOrientation[2] == 0x00 ? "Off" : "") +
                    ", Display Window 1(Main): " + (displayOrientation[3] == 0x00 ? "Off" : "");
        }

        return "Unknown";
    }
    //endregion

    public static String runGetCommand(String command) throws Throwable
    {
        // Decodes the payload with the platform default charset; SET_ commands give an empty
        // string because runCommand returns an empty array for them.
        return new String(runCommand(command));
    }
    /**
     * The class lock lets only one frame be in flight at a time. Each attempt opens a fresh
     * connection, sends the frame once and reads one reply of up to 32 bytes; up to three attempts
     * run one second apart. GET_ commands return the reply without its first four bytes and last
     * byte, other commands return an empty array. After the third failure the last error is
     * rethrown, and protocol errors such as a negative acknowledgement are retried just like
     * connection errors.
     */
    public static synchronized byte[] runCommand(String command) throws Throwable {
        // Logging happens before the lookup, so an unknown name is logged and then rejected.
        if(command.startsWith("SET_")) DSLogger.addSlideLog("Executing SICP command '" + command + "");
        else DSLogger.addSlideDebugLog("Executing SICP command '" + command + "");

        if(TextUtils.isEmpty(command) || !Commands.containsKey(command))
            throw new DSException("SICP command '" + command + "' not found");

        int maxRetry = 3;
        int waitPeriod = 1000;
        int readBufferSize = 32;
        // The frame is length, group, monitor, message and checksum, hence four extra bytes. For
        // GET_POWER_STATE the message is 0x19 and the frame is 5 bytes: 0x05, 0x01, 0x00, 0x19,
        // checksum.
        byte[] requestData = new byte[Commands.get(command).length + 4];

        //Length
        requestData[0] = (byte)requestData.length;

        //Group Id = 1 (All Monitors)
        requestData[1] = 0x01;

        //Monitor Id
        requestData[2] = 0x00;

        //Message
        System.arraycopy(Commands.get(command), 0, requestData, 3, Commands.get(command).length);

        //Checksum
        int checksumLength = requestData.length - 1;
        // The last byte starts at 0 and is XORed with every byte before it; for the
        // GET_POWER_STATE frame that is 0x05 ^ 0x01 ^ 0x00 ^ 0x19 = 0x1D.
        for(int i = 0; i < checksumLength; i++){
            requestData[checksumLength] = (byte)(requestData[checksumLength] ^ requestData[i]);
        }

        Throwable tryError = null;
        Socket socket = null;
        OutputStream os = null;
        InputStream is = null;
        // Streams and socket are closed in finally after every attempt; the empty catches let
        // closing continue when an earlier step left one of them null or broken.
        for(int i = 1; i <= maxRetry; i++)
        {
            try {
                socket = new Socket();
                // Both the connect and each read wait at most waitPeriod, one second.
                socket.connect(new InetSocketAddress("", 5000), waitPeriod);
                socket.setSoTimeout(waitPeriod);
                is = socket.getInputStream();
                os = socket.getOutputStream();

                byte[] buffer = new byte[readBufferSize];
                os.write(requestData, 0, requestData.length);

                // One read call supplies the whole reply, so a reply is capped at 32 bytes.
                int readCount = is.read(buffer);
                if(readCount == -1) throw new DSException("SICP command '" + command + "' got no reply.");
                byte[] responseData = new byte[readCount];
                for (int j = 0; j < readCount; j++) {
                    responseData[j] = buffer[j];
                }

                // A 6-byte reply is taken as an acknowledgement whose byte 4 is the status: 0x15
                // and 0x18 throw, 0x06 or any other value passes. A SET_ command whose reply has
                // any other length fails.
                if(readCount == 6)
                {
                    //Has Error
                    if(responseData[4] == 0x06) {}
                    else if(responseData[4] == 0x15) throw new DSException("SICP command '" + command + "' is not acknowledged. Its buffer may be corrupted due to transmission errors.");
                    else if(responseData[4] == 0x18) throw new DSException("SICP command '" + command + "' is not available, not relevant or cannot be executed.");
                }else if(command.startsWith("SET_")){
                    throw new DSException("Failed to execute SICP command '" + command + "'. Unknown error.");
                }

                // Strips the 4-byte header and trailing checksum, so a 6-byte reply yields only
                // byte 4.
                if(command.startsWith("GET_")) return Arrays.copyOfRange(responseData, 4, responseData.length - 1);
                break;
            } catch (Throwable ex){
                tryError = ex;
            }finally {
                try{is.close();} catch (Throwable ex){}
                try{os.close();} catch (Throwable ex){}
                try{socket.close();} catch (Throwable ex){}
            }

            // Waits one second before the next attempt; a successful attempt has already returned
            // or broken out of the loop.
            if(i != maxRetry) Thread.sleep(1000);
            else throw tryError;
        }

        // Reached only through the break above, so SET_ commands and any command not starting with
        // GET_ return an empty array.
        return new byte[0];
    }
}
