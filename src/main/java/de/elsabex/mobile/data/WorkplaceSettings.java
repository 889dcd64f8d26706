/*
 * Serializable holder for the list of configured workplaces.
 */
package de.elsabex.mobile.data;

import java.io.Serializable;
import java.util.ArrayList;

public class WorkplaceSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	public ArrayList<Workplace> mWorkplaces;

}
