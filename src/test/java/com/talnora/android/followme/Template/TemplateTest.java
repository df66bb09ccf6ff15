package com.talnora.android.followme.Template;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
	private static final String FORM = "<form method='{FORMMETHOD}'><!-- BEGIN: main -->"
			+ "<!-- BEGIN: item -->[<!-- BEGIN: singleline --><input name='{NAME}' value='{VALUE}' data-r='{REQUIRED}'/><!-- END -->"
			+ "<!-- BEGIN: paragraph --><p>{TEXT}</p><!-- END -->]<!-- END -->"
			+ "<!-- BEGIN: submitbutton --><button>{BUTTONTEXT}</button><!-- END --><!-- END --></form>";

	@Test
	public void repeatedNestedBlocksKeepUnknownKeysAndDropNullValues() {
		Template tpl = new Template("<ul><!-- BEGIN: main --><!-- BEGIN: row --><li>{N} {MISSING}</li><!-- END --><!-- END --></ul>");
		tpl.assign("N", "1");
		tpl.parse("main.row");
		tpl.assign("N", "2");
		tpl.parse("main.row");
		tpl.parse("main");
		tpl.parse("main.nothing");
		assertEquals("<ul><li>1 {MISSING}</li><li>2 {MISSING}</li></ul>", tpl.out());

		tpl = new Template("<!-- BEGIN: main -->{A}<!-- END -->");
		tpl.assign("A", "x");
		tpl.assign("A", null);
		tpl.parse("main");
		assertEquals("{A}", tpl.out());

		// a placeholder right after another, or ending a piece
		tpl = new Template("<!-- BEGIN: main --><div>{A}{B} {C}<!-- END -->");
		tpl.assign("A", "alpha");
		tpl.assign("B", "beta");
		tpl.assign("C", "gamma");
		tpl.parse("main");
		assertEquals("<div>alphabeta gamma", tpl.out());
	}

	@Test
	public void formItemsAreEscapedAndStackInOrder() throws Exception {
		Template tpl = new Template(FORM);
		TemplateForm form = new TemplateForm(tpl);
		form.setFormMethod("post");
		form.createSingleline("email", null, "<a&\"b\">", true);
		form.createParagraph("hello");
		form.createSubmitButton("Go & see");
		tpl.parse("main");
		assertEquals("<form method='post'>[<input name='email' value='&lt;a&amp;&quot;b&quot;&gt;' data-r='true'/>]"
				+ "[<p>hello</p>]<button>Go &amp; see</button></form>", tpl.out());
	}

	@Test
	public void queryParamsCollectRepeatedKeysAndDecodePlus() throws Exception {
		JSONObject params = TemplateForm.getQueryParams("fm://form?a=1&a=2&a=3&b=x+y%2B&c=");
		assertEquals("[\"1\",\"2\",\"3\"]", params.getJSONArray("a").toString());
		assertEquals("x y+", params.getString("b"));
		assertEquals("", params.getString("c"));
		assertEquals(0, TemplateForm.getQueryParams("fm://form").length());
	}
}
