package com.talnora.android.followme;

public class Photo extends TimedDualPaneActivity {
}
