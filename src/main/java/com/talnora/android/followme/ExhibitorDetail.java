package com.talnora.android.followme;

public class ExhibitorDetail extends TimedDualPaneActivity {
}
