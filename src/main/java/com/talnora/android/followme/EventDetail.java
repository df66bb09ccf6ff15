package com.talnora.android.followme;

public class EventDetail extends TimedDualPaneActivity {
}
