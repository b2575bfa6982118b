/*
 * Subclass of HaDevice that adds no fields or behaviour of its own.
 */
package com.obvotix.ha;

public class HaDeviceIrrigationController extends HaDevice
{
}
