/*
 * Holds static constants: BLE service, characteristic and descriptor UUIDs, numeric mode and
 * command values, and one-character codes that select configuration and radio settings. The same
 * letters are reused across settings, so a code only has meaning together with the setting it
 * belongs to.
 */
package melrara.bluestone_sdk;

import java.util.UUID;

public class ConfigBS {

    public final static int BLUESTONE_MANUFACTURER_SPECIFIC_ID = 0xFFFF;

    public final static byte[] BLUESTONE_MANUFACTURER_SPECIFIC_DATA = new byte[] {};

    // BlueStone Services UUIDs
    public final static UUID UART_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public final static UUID UART_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public final static UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public final static UUID DFU_CHARACTERISTIC_UUID = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    public final static UUID DFU_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // CCCD
    public final static UUID CCCD_SERVICE_UUID = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    public final static UUID CCCD_CHARACTERISTIC_UUID = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");
    /**
     * Same UUID as DFU_DESCRIPTOR_UUID, so either constant names the same descriptor.
     */
    public final static UUID CCCD_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Values
    public static int DFU_APPLICATION_COMMAND = 0x0401;

    // Mode
    public final static int CONFIG_MODE = 0x00;
    public final static int DFU_MODE = 0x01;
    public final static int NOTIFY_DC_MODE = 0x02;


    /**
     * These two codes are Strings, while the configuration codes below are chars.
     */
    public final static String CMD_INIT_CODE = "a";
    public final static String CMD_NOTIFY_DC_CODE = "b";

    public final static int CMD_INIT = 0x00;
    public final static int CMD_LED  = 0x01;
    public final static int CMD_MOTION = 0x02;
    public final static int CMD_MOTION_LED = 0x03;
    public final static int CMD_MOTION_PW = 0x04;
    public final static int CMD_INTERVAL = 0x05;
    public final static int CMD_INTERVAL_PW = 0x06;
    /**
     * Equals 7, one more than the highest command value 0x06, matching the seven commands 0x00 to
     * 0x06; a new command added after CMD_INTERVAL_PW would leave this count behind.
     */
    public final static int CMD_LENGTH = 0x07;


    // For configuration
    public final static char CODE_LED_ON = 'a';
    public final static char CODE_LED_OFF = 'b';

    /**
     * The order is reversed from the LED codes: here 'a' turns the setting off, while CODE_LED_ON
     * is 'a'.
     */
    public final static char CODE_MOTION_OFF = 'a';
    public final static char CODE_MOTION_ON  = 'b';

    public final static char CODE_INTERVAL_OFF = 'a';
    public final static char CODE_INTERVAL_BROADCAST_500MS    = 'b';
    public final static char CODE_INTERVAL_BROADCAST_1000MS    = 'c';
    public final static char CODE_INTERVAL_BROADCAST_2000MS    = 'd';

    public final static char CODE_MOTION_LED_OFF    = 'a';
    public final static char CODE_MOTION_LED_ON    = 'b';


    // Radio Settings
    public final static char CODE_INTERVAL_ADV_POWER_N40DBM    = 'a';
    /**
     * Interval power codes start at the lowest power with 'a', while the motion power codes below
     * start at the highest, so 'a' means -40 dBm here but +4 dBm for motion.
     */
    public final static char CODE_INTERVAL_ADV_POWER_N30DBM    = 'b';
    public final static char CODE_INTERVAL_ADV_POWER_N20DBM    = 'c';
    public final static char CODE_INTERVAL_ADV_POWER_N16DBM    = 'd';

    public final static char CODE_MOTION_ADV_POWER_P4DBM = 'a';
    public final static char CODE_MOTION_ADV_POWER_0DBM  = 'b';
    public final static char CODE_MOTION_ADV_POWER_N4DBM = 'c';
    public final static char CODE_MOTION_ADV_POWER_N8DBM = 'd';



}
