/*
 * Carries optional paging parameters and derives from them whether to page and the zero-based
 * offset of the first row. A missing or non-positive page or size means no paging.
 */
package cn.com.velvirio.common.req;

import java.io.Serializable;

public class PageBean implements Serializable {
	private static final long serialVersionUID = -5994748760105815283L;

	/*
	 * 当前页码
	 */
	private Integer currentPage;

	/*
	 * 每页显示条目数目
	 */
	private Integer pageSize;

	/*
	 * 是否分页. 当参数currentPage与pageSize同时存在时，为分页查询
	 */
	public boolean isPaging() {
		if(null == pageSize || null == currentPage) {
			return false;
		}
		
		return currentPage > 0 && pageSize > 0;
	}
	
	public int getBeginRowNum() {
		if(null == pageSize || null == currentPage) {
			return 0;
		}
		
		// Example: currentPage 3 and pageSize 10 give offset 20, and page 1 gives 0.
		return pageSize * (currentPage - 1);
	}

	public Integer getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(Integer currentPage) {
		this.currentPage = currentPage;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

}
