/*
 * Puts a single-selection list of report names on the given tab. The constructor fills it once,
 * and populate can be called again to reload it from the session.
 */
package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.gui.control.Session;


import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * A tab of the inbound template screen that lists the account's tracking reports (the session's
 * "TRACKING_REPORT", as read from the server).
 */
public class TrackingReportsScreen
{
	org.eclipse.swt.widgets.List lstReports;

	public TrackingReportsScreen(TabFolder tabFolder, TabItem tabItem)
	{
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new FillLayout());
		tabItem.setControl(composite);
		lstReports = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		populate();
	}

	public void populate()
	{
		lstReports.removeAll();
		// A missing attribute leaves the list empty. Each element is cast to TrackingReport, so
		// the session must hold a list of them under this key.
		java.util.List<TrackingReport> reports = (java.util.List<TrackingReport>) Session.getAttribute("TRACKING_REPORT");
		if (reports != null)
		{
			for (TrackingReport report : reports)
			{
				lstReports.add(report.getName());
			}
		}
	}
}
