package com.talnora.android.followme;

public class ExhibitorLauncher extends TimedDualPaneActivity {
}
