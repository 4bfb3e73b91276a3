/*
 * An activity base that checks a project's active sessions against the project's validation points
 * and sends them through a SyncDialog. sendUnsentSessions splits the rows into valid and invalid;
 * if every row is valid it starts the sync at once, otherwise it asks first and, on confirmation,
 * sends only the valid ones. The syncTask field allows one sync at a time, and SyncDialog reports
 * back through clearSyncTask and onSyncTaskFinished, which ignore any task other than the current
 * one.
 */
package com.quanolix.app.activities;

import android.database.Cursor;

import com.quanolix.app.project.Project;
import com.quanolix.app.project.ProjectHeader;

import app.core.LanguageManager;

import app.relay.CursorRow;
import app.relay.RelayClient;

import ui.SyncDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public abstract class SessionSendActivity extends UpdatePromptActivity
{
	private SyncDialog syncTask;
	
	@Override
	public void onStateChanged(RelayClient client)
	{
		// While a sync runs, the client's error is acknowledged before the base class rebuilds its
		// prompt from the connection state.
		if (syncTask != null)
			client.acknowledgeError();
		
		super.onStateChanged(client);
	}
	
	protected void sendUnsentSessions(Project project, Iterable<UUID> sessions)
	{
		if (syncTask != null)
			return;

		// null means every session is considered
		HashSet<UUID> sessionSet;
		if (sessions != null)
		{
			sessionSet = new HashSet<UUID>();
			for (UUID sessionId : sessions)
				sessionSet.add(sessionId);
		}
		else
			sessionSet = null;

		final String[] formIds = project.getValidatePoints();
		int invalid = 0;
		final ArrayList<UUID> valid = new ArrayList<UUID>();
		Cursor sessionCursor = null;
		try
		{
			// With no filter the query gets true, otherwise false and the rows are then filtered
			// against the set below.
			sessionCursor = project.getContent().queryActive(sessionSet == null);
			while (sessionCursor.moveToNext())
			{
				CursorRow row = new CursorRow(sessionCursor, formIds, false, false);
				if (sessionSet != null && !sessionSet.contains(row.uuid))
					continue;
				if (project.evaluateCondition(formIds, row))
					valid.add(row.uuid);
				else
					++invalid;
			}
		}
		finally
		{
			if (sessionCursor != null)
				sessionCursor.close();
		}
		// An empty but all-valid result still starts a sync, with an empty list.
		if (invalid == 0)
		{
			startSync(project, valid);
		}
		else
		{
			// Example: five selected rows where two fail their conditions gives a dialog whose
			// Send button syncs the three valid sessions; its default Cancel button just closes
			// it.
			MessageDialog dialog = new MessageDialog(this, LanguageManager.translate("SessionList.SendInvalidSessionsTitle"));
			dialog.setMessage(LanguageManager.translate("SessionList.SendInvalidSessionsMessage"));
			dialog.setYesButton(LanguageManager.translate("Buttons.Send"), new SendSessionsAction(project, valid));
			dialog.show();
		}
	}
	
	public final void clearSyncTask(SyncDialog task)
	{
		// Identity comparison means a late call from an older, replaced task leaves the current
		// task in place.
		if (syncTask == task)
			syncTask = null;
	}
	
	public final void onSyncTaskFinished(SyncDialog task)
	{
		if (syncTask == task)
			onSyncFinished();
	}

	protected void onSyncFinished()
	{ }
	
	protected void startSync(ProjectHeader project, ArrayList<UUID> sessions)
	{
		if (syncTask != null)
			return;
		
		syncTask = new SyncDialog(this, project, sessions);
	}
	
	@Override
	protected void onDestroy()
	{
		if (syncTask != null)
		{
			SyncDialog task = syncTask;
			// The field is cleared before cancelling, so the activity no longer counts the task as
			// running whatever the cancel triggers.
			syncTask = null;
			task.cancel();
		}
		
		super.onDestroy();
	}

	private final class SendSessionsAction implements MessageDialog.ButtonListener
	{
		private final ProjectHeader project;
		private final ArrayList<UUID> sessionIds;

		public SendSessionsAction(ProjectHeader project, ArrayList<UUID> sessionIds)
		{
			this.project = project;
			this.sessionIds = sessionIds;
		}

		@Override
		public void onButtonClick(int choice)
		{
			startSync(project, sessionIds);
		}
	}
}
