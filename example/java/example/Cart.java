/*
 * Session-held list of item names that add, remove and checkout change, each one returning the
 * absolute path of the template that shows the cart.
 */
package example;

import br.com.privenex.restinpeace.annotations.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Kept in the HTTP session, so its items stay between requests.
 */
@Session
public class Cart {

	private List<String> items = new ArrayList<String>();

	public List<String> getItems() {
		return items;
	}

	public String add(String item) {
		items.add(item);
		return "/Cart/show.velocity";
	}

	/**
	 * Removes by position, so 0 drops the first item, and an index past the end throws
	 * IndexOutOfBoundsException.
	 */
	public String remove(int index) {
		items.remove(index);
		return "/Cart/show.velocity";
	}

	/**
	 * Stands for slow work, such as a payment.
	 */
	public String checkout() throws InterruptedException {
		Thread.sleep(1500);
		items.clear();
		return "/Cart/show.velocity";
	}
}
