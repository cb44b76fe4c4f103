/*
 * Decodes a power measurement advertisement into public fields inside the constructor: counter,
 * local device ID, voltage, relay flags, instant power, period and a trailing MAC. Input shorter
 * than 12 bytes throws ArrayIndexOutOfBoundsException; with 12 to 19 bytes, the missing MAC bytes
 * are zero-filled.
 */
package com.veldanex.bunny.device;

import com.veldanex.bunny.utility.ByteOrder;
import com.veldanex.protocol.Model;

import java.util.Arrays;

public class PowerMeasurementBroadcast
{
	public long counter;
	public int localDeviceID;
	public Float voltage;
	public int offset;
	public boolean override;
	public Model.RelayState relayState;
	public Float period;
	public Float instant;
	public Model.OutletState outletState;

	// Raw advertisement data
	public byte[] raw;
	public byte[] mac;
	public int rawInstant;

	public PowerMeasurementBroadcast(byte[] rawData)
	{
		// Bytes 0 to 3 form a big-endian counter with the top nibble of byte 0 dropped, so it
		// holds at most 28 bits.
		counter = rawData[3] & 0xff;
		counter += (long) (rawData[2] & 0xff) << 8;
		counter += (long) (rawData[1] & 0xff) << 16;
		counter += (long) (rawData[0] & 0xf) << 24;

		localDeviceID = rawData[4] & 0xff;
		localDeviceID += ((rawData[5] & 0xff) << 8);

		voltage = 120.0f + (ByteOrder.float8ToFloat32(rawData[6]) / 2);

		// Byte 7: for example, 0xAF gives override true, offset 2 and relay ON; any low nibble
		// other than 0xf means OFF.
		offset = (rawData[7] & 0x70) >> 4;
		override = (rawData[7] & 0x80) == 0x80;
		relayState = (rawData[7] & 0x0f) == 0xf ? Model.RelayState.ON : Model.RelayState.OFF;
		raw = Arrays.copyOfRange(rawData, 0, 12);

		mac = Arrays.copyOfRange(rawData, 12, 20);
		period = ByteOrder.float16ToFloat32(ByteOrder.UInt16LE(rawData, 10));
		rawInstant = ByteOrder.UInt16BE(rawData, 8);
		// 0xffff marks an unplugged outlet
		if (rawInstant == 0xffff)
		{
			outletState = Model.OutletState.OutletStateUnplugged;
			instant = new Float(0.0);
		}
		else
		{
			outletState = Model.OutletState.OutletStatePluggedIn;
			instant = new Float(ByteOrder.float16ToFloat32(rawInstant));
		}
	}
}
