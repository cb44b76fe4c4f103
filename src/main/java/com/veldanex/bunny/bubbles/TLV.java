/*
 * Integer codes for the command/service channel: mailbox request codes, service return codes, TLV
 * element types, home/away states, and the WiFi configuration, configuration-state and
 * network-observation element types. Each group has an Android IntDef annotation kept only in
 * source, so lint can flag a value from outside its group while at run time they stay plain ints
 * and bytes. Several groups reuse the same numbers, so a type number only has meaning within the
 * group its message belongs to. TLVList writes element types as a single byte, and every value
 * here lies in 0 to 255.
 */
package com.veldanex.bunny.bubbles;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds only static final constants with constant initializers, which the compiler inlines into
 * callers, so changing a value requires recompiling the code that uses it.
 */
public class TLV {

    // Place to put definitions of the commands and their answers

    public static final int COMMAND_MAILBOX_REQUEST_CODE_UNKNOWN = 0;
    /**
     * Mailbox request codes run 0 to 4 without gaps, and 0 stands for an unknown request.
     */
    public static final int COMMAND_MAILBOX_REQUEST_CODE_TIME = 1;

    /**
     * An annotation may name constants declared further down, because static final fields resolve
     * regardless of declaration order.
     */
    @IntDef({
            COMMAND_MAILBOX_REQUEST_CODE_UNKNOWN,
            COMMAND_MAILBOX_REQUEST_CODE_TIME,
            COMMAND_MAILBOX_REQUEST_CODE_HOME_AWAY_STATUS,
            COMMAND_MAILBOX_REQUEST_CODE_CLEAR_LOGS,
            COMMAND_MAILBOX_REQUEST_CODE_NOTIFICATION
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CommandMailboxRequestCode {
    }

    /**
     * These three finish the mailbox range started above and must stay distinct from 0 and 1 so
     * the annotation groups five separate codes.
     */
    public static final int COMMAND_MAILBOX_REQUEST_CODE_HOME_AWAY_STATUS = 2;
    public static final int COMMAND_MAILBOX_REQUEST_CODE_CLEAR_LOGS = 3;
    public static final int COMMAND_MAILBOX_REQUEST_CODE_NOTIFICATION = 4;

    // Return codes for a command request from service
    @IntDef({
            COMMAND_SERVICE_RETURN_CODE_UNKNOWN,
            COMMAND_SERVICE_RETURN_CODE_SUCCESS,
            COMMAND_SERVICE_RETURN_CODE_INVALID_CMD,
            COMMAND_SERVICE_RETURN_CODE_INVALID_STATE,
            COMMAND_SERVICE_RETURN_CODE_SIG_CHECK_FAIL,
            COMMAND_SERVICE_RETURN_CODE_ERROR,
            COMMAND_SERVICE_RETURN_CODE_ERROR_WITH_MSG
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CommandServiceReturnCode {
    }

    /**
     * Return codes are typed byte so they fit a one-byte value as they are; the IntDef still
     * accepts them because byte widens to int.
     */
    public static final byte COMMAND_SERVICE_RETURN_CODE_UNKNOWN = 0;
    public static final byte COMMAND_SERVICE_RETURN_CODE_SUCCESS = 1;
    public static final byte COMMAND_SERVICE_RETURN_CODE_INVALID_CMD = 2;        // Invalid/unrecognized command
    public static final byte COMMAND_SERVICE_RETURN_CODE_INVALID_STATE = 3;        // Invalid for current state
    public static final byte COMMAND_SERVICE_RETURN_CODE_SIG_CHECK_FAIL = 4;        // Signature check failed
    public static final byte COMMAND_SERVICE_RETURN_CODE_ERROR = 5;        // Error but no other details provided
    public static final byte COMMAND_SERVICE_RETURN_CODE_ERROR_WITH_MSG = 6;        // Error with a message included


    /******************************************************************************************************/
    /* Definitions for the command/service channel                                                                  */
    /******************************************************************************************************/

    // Tag/Length/Value definitions

    // TLV Types for the service channel
    @IntDef({
            COMMAND_SERVICE_TLV_UNKNOWN,
            COMMAND_SERVICE_TLV_GET_CONFIG_VERSION,
            COMMAND_SERVICE_TLV_SET_CONFIG,
            COMMAND_SERVICE_TLV_SET_TIME,
            COMMAND_SERVICE_TLV_GET_LOGS,
            COMMAND_SERVICE_TLV_GET_MEASUREMENT_DATA,
            COMMAND_SERVICE_TLV_GET_EVENTS,
            COMMAND_SERVICE_TLV_CLEAR_LOGS,
            COMMAND_SERVICE_TLV_GET_FIRMWARE_VERSION,
            COMMAND_SERVICE_TLV_GET_TEMPERATURE,
            COMMAND_SERVICE_TLV_DECONFIGURE,
            COMMAND_SERVICE_TLV_FACTORY_RESET,
            COMMAND_SERVICE_TLV_SET_TIMEZONE,
            COMMAND_SERVICE_TLV_GET_MAILBOX,
            COMMAND_SERVICE_TLV_SET_HOME_AWAY_STATUS,
            COMMAND_SERVICE_TLV_DISCONNECT,
            COMMAND_SERVICE_TLV_GET_ORIENTATION,
            COMMAND_SERVICE_TLV_PREPARE_UPDATE,
            COMMAND_SERVICE_TLV_INSTALL_UPDATES,
            COMMAND_SERVICE_TLV_PING,
            COMMAND_SERVICE_TLV_GET_FIRMWARE_VERSION_RESPONSE,
            COMMAND_SERVICE_TLV_CURRENT_FIRMWARE_VERSION,
            COMMAND_SERVICE_TLV_PENDING_FIRMWARE_VERSION,
            COMMAND_SERVICE_TLV_WIFI_CONFIG_ERROR_MESSAGE,
            COMMAND_SERVICE_TLV_WIFI_GET_FIRMWARE_STATE,
            COMMAND_SERVICE_TLV_WIFI_GET_FIRMWARE_VERSION,
            COMMAND_SERVICE_TLV_WIFI_START_SCAN,
            COMMAND_SERVICE_TLV_WIFI_STOP_SCAN,
            COMMAND_SERVICE_TLV_WIFI_SET_CONFIG,
            COMMAND_SERVICE_TLV_WIFI_SET_AUTHENTICATION,
            COMMAND_SERVICE_TLV_WIFI_NETWORK_OBSERVATION,
            COMMAND_SERVICE_TLV_MESSAGE_ID,
            COMMAND_SERVICE_TLV_LOCAL_DEVICE_ID,
            COMMAND_SERVICE_TLV_COMMAND_COUNTER,
            COMMAND_SERVICE_TLV_RETURN_MESSAGE,
            COMMAND_SERVICE_TLV_RETURN_CODE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CommandServiceTLV {
    }


    public static final int COMMAND_SERVICE_TLV_UNKNOWN = 0;
    /**
     * The 128 bit is left out of the CommandServiceTLV annotation, so lint rejects it where a TLV
     * type is expected; request types 1 to 19 all stay below it.
     */
    public static final int COMMAND_SERVICE_RESPONSE_FLAG = 128;

    public static final int COMMAND_SERVICE_TLV_GET_CONFIG_VERSION = 1;
    public static final int COMMAND_SERVICE_TLV_SET_CONFIG = 2;
    public static final int COMMAND_SERVICE_TLV_SET_TIME = 3;
    /**
     * GET_MEASUREMENT_DATA is 4 and GET_LOGS is 5, although the annotation lists them the other
     * way round; order in the annotation has no effect.
     */
    public static final int COMMAND_SERVICE_TLV_GET_MEASUREMENT_DATA = 4;
    public static final int COMMAND_SERVICE_TLV_GET_LOGS = 5;
    public static final int COMMAND_SERVICE_TLV_CLEAR_LOGS = 6;
    public static final int COMMAND_SERVICE_TLV_GET_FIRMWARE_VERSION = 7;
    public static final int COMMAND_SERVICE_TLV_GET_TEMPERATURE = 8;
    public static final int COMMAND_SERVICE_TLV_DECONFIGURE = 9;
    public static final int COMMAND_SERVICE_TLV_FACTORY_RESET = 10;
    public static final int COMMAND_SERVICE_TLV_SET_TIMEZONE = 11;
    public static final int COMMAND_SERVICE_TLV_GET_MAILBOX = 12;
    public static final int COMMAND_SERVICE_TLV_SET_HOME_AWAY_STATUS = 13;
    public static final int COMMAND_SERVICE_TLV_DISCONNECT = 14;
    public static final int COMMAND_SERVICE_TLV_GET_ORIENTATION = 15;
    public static final int COMMAND_SERVICE_TLV_PREPARE_UPDATE = 16;
    public static final int COMMAND_SERVICE_TLV_INSTALL_UPDATES = 17;
    public static final int COMMAND_SERVICE_TLV_GET_EVENTS = 18;
    /**
     * Types 1 to 19 are consecutive, so a new type in this range needs the next free number and an
     * entry in the annotation above.
     */
    public static final int COMMAND_SERVICE_TLV_PING = 19;

    // Firmware related TLV
    public static final int COMMAND_SERVICE_TLV_GET_FIRMWARE_VERSION_RESPONSE = 0x87;
    /**
     * 32 and 33 are also used by the WiFi groups below, so these types only mean firmware versions
     * inside this channel's messages.
     */
    public static final int COMMAND_SERVICE_TLV_CURRENT_FIRMWARE_VERSION = 32;
    public static final int COMMAND_SERVICE_TLV_PENDING_FIRMWARE_VERSION = 33;
    /**
     * 35 is shared with WIFI_CONFIG_STATE_TLV_WIFI_CONNECTION_ERROR_MESSAGE,
     * WIFI_CONFIG_TLV_IP_ADDRESS and WIFI_NETWORK_TLV_AUTHENTICATION_MODE; 34 is not used in this
     * group.
     */
    public static final int COMMAND_SERVICE_TLV_WIFI_CONFIG_ERROR_MESSAGE = 35;             // Error message

    // WiFi firmware related TLV
    public static final int COMMAND_SERVICE_TLV_WIFI_GET_FIRMWARE_STATE = 48;
    public static final int COMMAND_SERVICE_TLV_WIFI_GET_FIRMWARE_VERSION = 49;
    
    public static final int COMMAND_SERVICE_TLV_WIFI_START_SCAN = 50;
    public static final int COMMAND_SERVICE_TLV_WIFI_STOP_SCAN = 51;
    
    public static final int COMMAND_SERVICE_TLV_WIFI_SET_CONFIG = 52;
    public static final int COMMAND_SERVICE_TLV_WIFI_SET_AUTHENTICATION = 53;
    
    /**
     * 0xE1 is 225, so like 0x87 it has the 128 bit set.
     */
    public static final int COMMAND_SERVICE_TLV_WIFI_NETWORK_OBSERVATION = 0xE1;
    
    /**
     * The values 251 to 255 sit at the top of the single-byte range; 255 is the largest type that
     * survives the one-byte write and the masked read in TLVList. They are declared out of numeric
     * order, 253 before 251 and 252.
     */
    public static final int COMMAND_SERVICE_TLV_MESSAGE_ID = 253;
    public static final int COMMAND_SERVICE_TLV_LOCAL_DEVICE_ID = 251;              // Unique ID per device
    public static final int COMMAND_SERVICE_TLV_COMMAND_COUNTER = 252;
    public static final int COMMAND_SERVICE_TLV_RETURN_MESSAGE = 254;
    public static final int COMMAND_SERVICE_TLV_RETURN_CODE = 255;

    // Home-away status types
    public static final int HOME_AWAY_STATUS_CODE_HOME = 0;
    /**
     * Home is 0 and away is 1; these are state values, not TLV types.
     */
    public static final int HOME_AWAY_STATUS_CODE_AWAY = 1;

    @IntDef({
            HOME_AWAY_STATUS_CODE_HOME,
            HOME_AWAY_STATUS_CODE_AWAY
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface HomeAwayStatusCode {
    }

    /**
     * Configuration-state element types fall in three bands, 32 to 35, 48 to 50 and 64 to 66,
     * declared out of numeric order.
     */
    public static final int WIFI_CONFIG_STATE_TLV_SSID = 32;
    public static final int WIFI_CONFIG_STATE_TLV_WIFI_CONNECTION_STATE = 33;
    public static final int WIFI_CONFIG_STATE_TLV_WIFI_CONNECTION_ERROR_CODE = 34;
    public static final int WIFI_CONFIG_STATE_TLV_WIFI_CONNECTION_ERROR_MESSAGE = 35;
    public static final int WIFI_CONFIG_STATE_TLV_IP_ADDRESS = 64;
    public static final int WIFI_CONFIG_STATE_TLV_GATEWAY = 65;
    public static final int WIFI_CONFIG_STATE_TLV_DNS = 66;
    public static final int WIFI_CONFIG_STATE_TLV_CURRANT_CONNECTION_STATE = 48;
    public static final int WIFI_CONFIG_STATE_TLV_CURRANT_CONNECTION_ERROR_CODE = 49;
    public static final int WIFI_CONFIG_STATE_TLV_CURRANT_CONNECTION_ERROR_MESSAGE = 50;

    @IntDef({
            WIFI_CONFIG_STATE_TLV_SSID,
            WIFI_CONFIG_STATE_TLV_WIFI_CONNECTION_STATE,
            WIFI_CONFIG_STATE_TLV_WIFI_CONNECTION_ERROR_CODE,
            WIFI_CONFIG_STATE_TLV_WIFI_CONNECTION_ERROR_MESSAGE,
            WIFI_CONFIG_STATE_TLV_IP_ADDRESS,
            WIFI_CONFIG_STATE_TLV_GATEWAY,
            WIFI_CONFIG_STATE_TLV_DNS,
            WIFI_CONFIG_STATE_TLV_CURRANT_CONNECTION_STATE,
            WIFI_CONFIG_STATE_TLV_CURRANT_CONNECTION_ERROR_CODE,
            WIFI_CONFIG_STATE_TLV_CURRANT_CONNECTION_ERROR_MESSAGE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface WiFiConfigStateTLV {
    }

    /**
     * Configuration element types run 32 to 38 without gaps; 32 to 35 overlap the state and
     * network groups, so the group follows from the message, not the number.
     */
    public static final int WIFI_CONFIG_TLV_SSID = 32;
    public static final int WIFI_CONFIG_TLV_PASSWORD = 33;
    public static final int WIFI_CONFIG_TLV_BSSID = 34;
    public static final int WIFI_CONFIG_TLV_IP_ADDRESS = 35;
    public static final int WIFI_CONFIG_TLV_GATEWAY = 36;
    public static final int WIFI_CONFIG_TLV_NET_MASK = 37;
    public static final int WIFI_CONFIG_TLV_DNS = 38;

    @IntDef({
            WIFI_CONFIG_TLV_SSID,
            WIFI_CONFIG_TLV_PASSWORD,
            WIFI_CONFIG_TLV_BSSID,
            WIFI_CONFIG_TLV_IP_ADDRESS,
            WIFI_CONFIG_TLV_GATEWAY,
            WIFI_CONFIG_TLV_NET_MASK,
            WIFI_CONFIG_TLV_DNS
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface WiFiConfigTLV {
    }


    /**
     * Network-observation element types run 32 to 35 and read back as this group only inside an
     * observation value.
     */
    public static final int WIFI_NETWORK_TLV_SSID = 32;
    public static final int WIFI_NETWORK_TLV_CHANNEL = 33;
    public static final int WIFI_NETWORK_TLV_RSSI = 34;
    public static final int WIFI_NETWORK_TLV_AUTHENTICATION_MODE = 35;

    @IntDef({
            WIFI_NETWORK_TLV_SSID,
            WIFI_NETWORK_TLV_CHANNEL,
            WIFI_NETWORK_TLV_RSSI,
            WIFI_NETWORK_TLV_AUTHENTICATION_MODE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface WiFiNetworkTLV {
    }


}
