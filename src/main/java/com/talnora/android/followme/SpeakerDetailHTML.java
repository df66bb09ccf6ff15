package com.talnora.android.followme;

public class SpeakerDetailHTML extends TimedDualPaneActivity {
}
