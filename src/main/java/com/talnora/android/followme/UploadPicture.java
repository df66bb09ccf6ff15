package com.talnora.android.followme;

public class UploadPicture extends TimedDualPaneActivity {
}
