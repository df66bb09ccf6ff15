package com.talnora.android.followme;

public class PersonDetail extends TimedDualPaneActivity {
}
