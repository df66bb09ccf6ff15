package com.talnora.android.followme;

public class Assets extends TimedDualPaneActivity {
}
