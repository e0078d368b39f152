/*
 * Runs, as an AlarmService, a single schedule checker, LogActive, built on the shared logger from
 * LogManager.
 */
package com.brarofen.logv3.manager;

import com.brarofen.base.AlarmService;

import java.util.ArrayList;
import java.util.List;

public class LogService extends AlarmService {

	@Override
	protected List<ScheduleChecker> initCheckerList() {
		List<ScheduleChecker> checkerList = new ArrayList<ScheduleChecker>();
        checkerList.add(new LogActive(LogManager.getLogger()));
        return checkerList;
	}

}
