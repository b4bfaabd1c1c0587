package com.service.meetingschedule;

/**
 * Declares an empty abstract class with no fields or methods that cannot be instantiated itself.
 */
public abstract class ScheduleBaseSelector {}
