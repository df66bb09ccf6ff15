package com.talnora.android.followme;

public class ExhibitorAvailability extends TimedDualPaneActivity {
}
