package com.talnora.android.followme;

public class MeetingAttendeeDetail extends TimedDualPaneActivity {
}
