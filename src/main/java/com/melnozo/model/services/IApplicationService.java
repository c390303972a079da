/*
 * Contract for listing installed applications and fetching one by package name.
 */
package com.melnozo.model.services;

import com.melnozo.model.items.application.Application;

import java.util.ArrayList;

public interface IApplicationService {

    ArrayList<Application> getInstalledPackages();
    Application getApplication(String packageName);

}
