package com.talnora.android.followme;

public class ShowDetail extends TimedDualPaneActivity {
}
