/*
 * Checks PageBean's paging rules: page 3 of size 20 begins at row (3-1)*20 = 40, while a null,
 * zero or negative page number or size turns paging off.
 */
package cn.com.velvirio.common.req;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class PageBeanTest {

	private static PageBean page(Integer currentPage, Integer pageSize) {
		PageBean page = new PageBean();
		page.setCurrentPage(currentPage);
		page.setPageSize(pageSize);
		return page;
	}

	@Test
	public void pagesFromCurrentPageAndSize() {
		assertTrue(page(3, 20).isPaging());
		assertEquals(40, page(3, 20).getBeginRowNum());
	}

	@Test
	public void missingOrNonPositiveValuesDoNotPage() {
		assertFalse(page(null, 20).isPaging());
		// A missing size gives begin row 0 rather than failing.
		assertEquals(0, page(3, null).getBeginRowNum());
		assertFalse(page(0, 20).isPaging());
		assertFalse(page(1, -1).isPaging());
	}
}
