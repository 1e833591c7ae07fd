package com.symevio.SymeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends AppTestBase {

	@Test
	public void aCategoryShowsItsChildrenAndALeafOpensItsScreen() throws Exception {
		SymeVioFragmentActivity more = open(startHome(), "More");
		assertEquals(SymeVioFragmentCategory.class.getName(), more.getIntent().getStringExtra("fragmentClass"));
		waitFor(() -> findText(more.getWindow().getDecorView(), "Call us") != null);
		assertNotNull(findText(more.getWindow().getDecorView(), "Popup"));
		SymeVioFragmentActivity contact = open(more, "Contact");
		assertEquals(SymeVioFragmentContact.class.getName(), contact.getIntent().getStringExtra("fragmentClass"));
	}
}
