package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.warnings.WarningFactory;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.quartz.CronExpression;

/**
 * Verifies a schedule as the scheduler will register it (see scheduler.Scheduler.buildTrigger) and
 * returns a Warning for each problem found: no workflow to run, a workflow that is not on the
 * server, an end date before the start date or already passed, an interval quantity below one
 * (the scheduler runs it every one unit), a weekly schedule without days (it runs every day) and
 * an advanced schedule whose cron expression Quartz refuses.
 */
public class ScheduleVerifier
{

    public ScheduleVerifier()
    {}

    /**
     * Returns a list with a Warning object for each problem found in the schedule.
     * 
     * @param schedule Schedule
     * @return ArrayList
     */
    public static ArrayList<Warning> verify(Schedule schedule)
    {
        WarningFactory wf = new WarningFactory();
        ArrayList<Warning> warnings = new ArrayList<Warning>();
        String name = schedule.getName();
        String group = schedule.getWfGroup();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        if (schedule.getWorkflows().isEmpty())
        {
            warnings.add(warning(wf, 5001, name, group, name));
        }
        BridgeGateController bc = BridgeGateController.getInstance();
        for (WorkflowKey key : schedule.getWorkflows())
        {
            String account = key.getAccountName() != null ? key.getAccountName() : schedule.getAccountName();
            String wfGroup = key.getWorkflowGroup() != null ? key.getWorkflowGroup() : group;
            if (bc.getWorkflowByName(account, wfGroup, key.getWorkflowName()) == null)
            {
                warnings.add(warning(wf, 5002, name, group, name, wfGroup + "/" + key.getWorkflowName()));
            }
        }

        Calendar start = schedule.getStartDate();
        Calendar end = schedule.getEndDate();
        if (start != null && end != null && end.before(start))
        {
            warnings.add(warning(wf, 5003, name, group, name, df.format(end.getTime()), df.format(start.getTime())));
        } else if (end != null && schedule.isEnabled() && lastMomentOf(schedule).before(Calendar.getInstance()))
        {
            warnings.add(warning(wf, 5004, name, group, name, df.format(end.getTime())));
        }

        String unit = schedule.getIntervalUnit() == null ? "ONCE" : schedule.getIntervalUnit().toUpperCase();
        if (("SECOND".equals(unit) || "MINUTE".equals(unit) || "HOUR".equals(unit) || "DAY".equals(unit) || "MONTH".equals(unit))
                && schedule.getIntervalQty() < 1)
        {
            warnings.add(warning(wf, 5005, name, group, name, String.valueOf(schedule.getIntervalQty())));
        }
        if ("WEEK".equals(unit))
        {
            boolean anyDay = false;
            for (int day = 1; day <= 7; day++)
                anyDay |= schedule.getIncludeDays(day);
            if (!anyDay)
                warnings.add(warning(wf, 5006, name, group, name));
        }
        if ("ADVANCED".equals(unit))
        {
            String cron = schedule.getCronExprBuilder().toString();
            try
            {
                CronExpression.validateExpression(cron);
            } catch (ParseException e)
            {
                warnings.add(warning(wf, 5007, name, group, name, cron, e.getMessage()));
            }
        }
        return warnings;
    }

    /** The end date at the end time (or at the end of the day), as the scheduler ends the trigger. */
    private static Calendar lastMomentOf(Schedule schedule)
    {
        Calendar end = (Calendar) schedule.getEndDate().clone();
        if (schedule.getEndTime() != null)
        {
            end.set(Calendar.HOUR_OF_DAY, schedule.getEndTime().get(Calendar.HOUR_OF_DAY));
            end.set(Calendar.MINUTE, schedule.getEndTime().get(Calendar.MINUTE));
        } else
        {
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
        }
        end.set(Calendar.SECOND, 59);
        return end;
    }

    private static Warning warning(WarningFactory wf, int code, String name, String group, String... values)
    {
        Warning w = wf.createWarning(code, 2, name, group);
        for (String v : values)
            w.setNextPlaceHolder(v);
        return w;
    }
}
