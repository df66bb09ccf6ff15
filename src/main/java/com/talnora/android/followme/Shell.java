package com.talnora.android.followme;

import java.util.HashMap;

public class Shell extends TimedDualPaneActivity {
	static HashMap<String, String> listColors;
}
