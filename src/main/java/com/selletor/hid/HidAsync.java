package com.selletor.hid;

/**
 * Parameter type of HidDevice.async.
 */
public interface HidAsync {
}
