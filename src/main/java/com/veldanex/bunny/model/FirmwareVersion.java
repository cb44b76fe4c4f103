/*
 * Wraps a semantic Version from the semver library and builds it from a string, three ints, a list
 * of three integers or three bytes. It exposes the major, minor and patch parts, an odd-major
 * development check and comparisons that pass through to Version.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.BunnyException;
import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.UnexpectedCharacterException;
import com.github.zafarkhaja.semver.Version;

import java.util.List;

public class FirmwareVersion {

	private Version mVersion;
	
	FirmwareVersion(Version version){
		this.mVersion = version;
	}
	
	/**
	 * Every parse failure is rethrown as BunnyException code 1001. An IllegalArgumentException
	 * gets the message "null version", and character or parse errors get "invalid version".
	 */
	public FirmwareVersion(String version) throws BunnyException{
		try{
			mVersion = Version.valueOf(version);
		}catch(IllegalArgumentException e){
			throw new BunnyException(e, 1001,"null version");
		} catch (UnexpectedCharacterException e) {
			throw new BunnyException(e, 1001,"invalid version");
		} catch (ParseException e) {
			throw new BunnyException(e, 1001,"invalid version");
		}
	}
	
	/**
	 * Exactly three values are required; any other count throws a plain Exception.
	 */
	public FirmwareVersion(int... digits) throws Exception{
		if(digits.length != 3)
			throw new Exception("wrong length");
		mVersion = Version.forIntegers(digits[0], digits[1], digits[2]);
	}
	
	public FirmwareVersion(List<Integer> digits) throws Exception{
		if(digits.size() != 3)
			throw new Exception("wrong length");
		mVersion = Version.forIntegers(digits.get(0),digits.get(1),digits.get(2));
	}
	
	/**
	 * Needs index + 3 <= length. For example, a 5-byte array accepts index 2 and throws at index
	 * 3. Java bytes are signed, so a byte above 127 arrives as a negative number.
	 */
	public FirmwareVersion(byte[] bytes, int index) throws Exception{
		if(bytes.length < index + 3){
			throw new Exception("wrong length");
		}
		mVersion = Version.forIntegers(bytes[index +0], bytes[index +1], bytes[index +2]);
	}
	
	public FirmwareVersion(byte[] bytes) throws Exception{
		this(bytes, 0);
	}
	
	/**
	 * Returns null instead of throwing when the string cannot be parsed.
	 */
	public static FirmwareVersion mustParse(String version){
		try {
			return new FirmwareVersion(version);
		} catch (BunnyException e) {
			return null;
		}
	}
	
	/**
	 * Returns null for a short array or when any part is zero or negative. For example, bytes
	 * {2,0,1} give null because the minor is 0, and any byte of 128 or more is negative and also
	 * gives null.
	 */
	public static FirmwareVersion parse(byte[] bytes, int offset){
		if(bytes.length < offset + 3){
			return null;
		}
		
		int major = bytes[offset+0];
		int minor = bytes[offset+1];
		int patch = bytes[offset+2];
		
		if( major <= 0 || minor <= 0  || patch <= 0)
			return null;
		
		return new FirmwareVersion(Version.forIntegers(major, minor, patch));
	}
	
	
	public String toString() {
		return mVersion.toString();
	}
	
	public int getMajor() {
		return mVersion.getMajorVersion();
	}
	
	public int getMinor(){
		return mVersion.getMinorVersion();
	}
	
	public int getPatch(){
		return mVersion.getPatchVersion();
	}
	
	/**
	 * An odd major counts as a development build: 1.4.0 and 3.0.0 return true, while 2.9.9 returns
	 * false.
	 */
	public boolean isDevelopmentVersion(){
		return mVersion.getMajorVersion() % 2 == 1;
	}
	
	/**
	 * other must be non-null, since its inner Version is read directly.
	 */
	public boolean isEqualToVersion(FirmwareVersion other){
		return mVersion.equals(other.mVersion);
	}
	
	public boolean isOlderThan(FirmwareVersion other){
		return mVersion.lessThan(other.mVersion);
	}
	
	public boolean isNewerThan(FirmwareVersion other){
		return mVersion.greaterThan(other.mVersion);
	}
	
	public int compareTo(FirmwareVersion other){
		return mVersion.compareTo(other.mVersion);
	}
}
