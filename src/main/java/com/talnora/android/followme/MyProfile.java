package com.talnora.android.followme;

public class MyProfile extends TimedDualPaneActivity {
}
