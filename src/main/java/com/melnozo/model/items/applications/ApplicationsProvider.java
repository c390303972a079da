/*
 * Builds an Applications root from the packages ApplicationService reports as installed. The root
 * is registered as the progress observer of each application, so it can combine their progress.
 */
package com.melnozo.model.items.applications;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProvider;
import com.melnozo.model.items.application.Application;
import com.melnozo.model.services.ApplicationService;

import java.util.List;

public class ApplicationsProvider implements ItemProvider {

	@Override
	public Item getItem() {
		Applications root = new Applications();
		List<Application> applications = ApplicationService.getInstance().getInstalledPackages();
		for (Application app : applications) {
			root.add(app);	
			app.addProgressObserver(root);
		}	
		return root;
	}
}
