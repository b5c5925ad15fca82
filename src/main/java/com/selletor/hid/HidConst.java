/*
 * Holds the USB HID constants used when building control transfers: class request codes, the
 * request-type bytes that go with them, and the descriptor, report and protocol selectors.
 * Interface fields are implicitly public static final, so implementers and callers read them
 * without an instance.
 */
package com.selletor.hid;

public interface HidConst
{
	//--------------------------------------------------------------------
	//                                                    CLASS REQUESTS
	//--------------------------------------------------------------------
	byte HID_CLASS                                 = 0x03;
	/**
	 * bRequest codes for HID class requests. Each one is sent together with the matching
	 * request-type byte further down.
	 */
	byte HID_GET_REPORT_REQUEST                    = 0x01;
	byte HID_GET_IDLE_REQUEST                      = 0x02;
	byte HID_GET_PROTOCOL_REQUEST                  = 0x03;
	byte HID_GET_DESCRIPTOR_REQUEST                = 0x06;
	byte HID_SET_DESCRIPTOR_REQUEST                = 0x07;
	byte HID_SET_REPORT_REQUEST                    = 0x09;
	byte HID_SET_IDLE_REQUEST                      = 0x0A;
	byte HID_SET_PROTOCOL_REQUEST                  = 0x0B;

	//--------------------------------------------------------------------
	//                                                    REQUEST TYPES
	//--------------------------------------------------------------------
	byte HID_GET_DESCRIPTOR_REQUESTTYPE            = (byte)0x81;
	/**
	 * bmRequestType bit layout: 0xA1 is device-to-host, class, interface recipient, and 0x21 is
	 * its host-to-device form. As Java bytes, 0x81 and 0xA1 are negative (-127 and -95), so mask
	 * with 0xFF before any unsigned comparison.
	 */
	byte HID_GET_REPORT_REQUESTTYPE                = (byte)0xA1;
	byte HID_GET_IDLE_REQUESTTYPE                  = (byte)0xA1;
	byte HID_GET_PROTOCOL_REQUESTTYPE              = (byte)0xA1;
	byte HID_SET_DESCRIPTOR_REQUESTTYPE            = (byte)0x01;
	byte HID_SET_REPORT_REQUESTTYPE                = (byte)0x21;
	byte HID_SET_IDLE_REQUESTTYPE                  = (byte)0x21;
	byte HID_SET_PROTOCOL_REQUESTTYPE              = (byte)0x21;


	//-------------------------------------------------------------------
	// Descriptor, report and protocol types
	//-------------------------------------------------------------------
	byte HID_DESCRIPTOR_TYPE_HID                   = (byte)0x21;
	byte HID_DESCRIPTOR_TYPE_REPORT                = (byte)0x22;
	byte HID_DESCRIPTOR_TYPE_PHYSICAL              = (byte)0x23;
	/**
	 * For Get/Set Report, the report type goes in the high byte of wValue and the report ID in the
	 * low byte.
	 */
	byte HID_REPORT_TYPE_INPUT                     = (byte)0x01;
	byte HID_REPORT_TYPE_OUTPUT                    = (byte)0x02;
	byte HID_REPORT_TYPE_FEATURE                   = (byte)0x03;
	byte HID_PROTOCOL_TYPE_BOOT                    = (byte)0x00;
	byte HID_PROTOCOL_TYPE_REPORT                  = (byte)0x01;
	/**
	 * A report ID of zero means the device does not prefix its reports with an ID.
	 */
	byte HID_REPORT_ID_UNUSED                      = (byte)0x00;
	byte HID_DESCRIPTOR_INDEX_UNUSED               = (byte)0x00;

	//-------------------------------------------------------------------
	// Usage Page Values
	//-------------------------------------------------------------------
	short HID_USAGE_PAGE_GENERIC_DESKTOP           = (short)0x01;
	/**
	 * Usage 0x06 on the Generic Desktop page is the keyboard usage.
	 */
	short HID_USAGE_ID_KEYBOARD                    = (short)0x06;

	//-------------------------------------------------------------------
	// Set and Get interface requests
	//-------------------------------------------------------------------
	short HID_GET_INTERFACE_REQUEST                = (short)0x0A;
	/**
	 * These standard requests share the codes 0x0A and 0x0B with Set Idle and Set Protocol, so
	 * only the request type tells them apart.
	 */
	short HID_SET_INTERFACE_REQUEST                = (short)0x0B;

	//-------------------------------------------------------------------
	// Use of Bulk transfer mode
	//-------------------------------------------------------------------
	boolean IS_BULK_ENABLED                        = true;

}
