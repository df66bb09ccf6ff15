package com.talnora.android.followme;

public class ExhibitorCategories extends TimedDualPaneActivity {
}
