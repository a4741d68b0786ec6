/*
 * Handles drops on the schedule tree by moving or copying a schedule's JSON file between workflow
 * groups and then rebuilding the affected tree items and the controller's workflow group map. drop
 * accepts only a drag tagged SCHEDULE_TARGET_TREE in Session, landing on an item, whose first
 * dragged item holds a Schedule. It then builds source and target paths, asks the user to move,
 * copy or cancel, and calls TemplateUtils. Early rejections return DROP_NONE directly, while
 * cancellations and failures inside the try are thrown and turned into DROP_NONE by the catch.
 */
package com.norsalor.bridgegate.gui.screen.schedule;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.comp.CustomMessageBox2;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.TemplateUtils;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TreeDropListenerScheduleTree
	implements DropTargetListener
{

	/**
	 * The shell is read from Session when the listener is constructed, and every dialog shown
	 * during a drop is parented to it.
	 */
	Shell shell = (Shell) Session.getAttribute("SHELL");
	Tree tree;
		
	public TreeDropListenerScheduleTree (Tree tree){
		super();
		this.tree = tree;
	}

	/**
	 * These drag callbacks are empty; only dragOver and drop act on the event.
	 */
	@Override
	public void	dragEnter(DropTargetEvent event)
	{
	}
	
	@Override
	public void	dragLeave(DropTargetEvent event)
	{
	
	}
	
	@Override
	public void	dragOperationChanged(DropTargetEvent event)
	{
	
	}
	
	@Override
	public void	dropAccept(DropTargetEvent event)
	{
	
	}
	
	@Override
	public void	dragOver(DropTargetEvent event)
	{
		// While hovering, the item under the cursor is highlighted, collapsed nodes expand and the
		// tree scrolls near its edges.
		event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;
	
	}

	@Override
	public void	drop(DropTargetEvent event)
	{
		if(event.data == null)
		{
			event.detail = DND.DROP_NONE;
			return;
		}
		
		// Comparing from the literal side means a missing DRAG_SOURCE attribute is rejected like
		// any other source.
		String dragSource = (String) Session.getAttribute("DRAG_SOURCE");
		if(!"SCHEDULE_TARGET_TREE".equals(dragSource))
		{
			event.detail = DND.DROP_NONE;
			return;
		}
		
		// event.item is null when the drop lands on empty tree space, so there is no group to drop
		// into.
		if(event.item == null)
		{
			event.detail = DND.DROP_NONE;
			return;
		}
		
		try{
			
			// Only the first dragged item is used, so a multi-selection moves or copies just that
			// schedule.
			TreeItem[] draggedItems = (TreeItem[]) Session.getAttribute("DRAG_OBJECT");
			if(!(draggedItems[0].getData() instanceof Schedule))
			{
				event.detail = DND.DROP_NONE;
				return;
			}
			
			String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
			
			//get the info of the dragged schedule
			TreeItem draggedItem = draggedItems[0];
			TreeItem draggedParentItem = draggedItem.getParentItem();
			Schedule draggedSchedule = (Schedule) draggedItem.getData();
			
			// A schedule item's parent node carries the WorkflowGroup it belongs to.
			WorkflowGroup draggedWfGroup = (WorkflowGroup) draggedParentItem.getData();
			
			//get the info of the drop target 
			TreeItem dropTargetItem = (TreeItem)event.item;
			TreeItem dropTargetParentItem = dropTargetItem.getParentItem();
			// Dropping on a top-level group node targets that group, while dropping on a schedule
			// item targets the schedule's parent group.
			if(dropTargetParentItem == null)
				dropTargetParentItem = dropTargetItem;
			
			WorkflowGroup dropTargetWfGroup = (WorkflowGroup) dropTargetParentItem.getData();

			//create source and destination location strings
			String dragTemplateLocation = accountName + "/" + draggedWfGroup.getName() + "/schedules/" + draggedItem.getText() + ".json";
			// Both paths keep the dragged item's file name and differ only in group; for example,
			// account acct, groups Daily and Weekly and item nightly give
			// acct/Daily/schedules/nightly.json and acct/Weekly/schedules/nightly.json.
			String dropTemplateLocation = accountName + "/" + dropTargetWfGroup.getName() + "/schedules/" + draggedItem.getText() + ".json";
			dragTemplateLocation.replace('\\', '/');
			dropTemplateLocation.replace('\\', '/');
			
			// The case-insensitive comparison means dropping into the schedule's own group ends in
			// the catch with no operation.
			if(dragTemplateLocation.toLowerCase().equals(dropTemplateLocation.toLowerCase()))
			{
				throw new Exception("Same WfGroup, nothing to drag");
			}
			
			CustomMessageBox2 box = new CustomMessageBox2(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			DynamicText text = new DynamicText(LocalizedText.getLocalizedString("BOX_ARE_YOU_SURE_YOU_WANT_TO_MOVE_TEMPLATE"));
			
			//fill in the placeholders of the message
			text.setNextPlaceHolder(draggedItem.getText());
			// Placeholders are filled in order, with the schedule name first and the target group
			// name second.
			text.setNextPlaceHolder(dropTargetWfGroup.getName());
			
			box.setMessage(text.getText());
			box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
			// 1 = move, 2 = copy, 3 = cancel, anything else = dialog closed
			int promptDecision = box.open();
			
			if (promptDecision == 1) 
			{
				//move schedule
				StringBuffer errorMessages = new StringBuffer();
				
				// moveSchedule appends problems to errorMessages, which are shown first, and a
				// true result then aborts the drop through the catch.
				@SuppressWarnings("unchecked")
				boolean hasCriticalError = TemplateUtils.moveSchedule(dragTemplateLocation, dropTemplateLocation, errorMessages, new ArrayList(), true);
				
				if(errorMessages.length() > 0)
				{
					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					mb.setMessage(errorMessages.toString());
					mb.setText(LocalizedText.getLocalizedString("BOX_ERR"));
					mb.open();
				}
				
				if(hasCriticalError)
				{
					throw new Exception("Unable to move schedule");
				}
				
				// Decides whether the target group already shows an item with the dragged
				// schedule's name.
				boolean createNewTreeItem = true;
				
				//check to see if the dnd destination has an item with the same name - in that case, reuse the existing tree item for the moved schedule
				TreeItem[] items = dropTargetParentItem.getItems();
				if ( items != null )
				{
					String fileName = draggedItem.getText();
					for ( int i =0; i < items.length; i++ )
					{
						TreeItem item = items[i];
						if ( item.getText().equals(fileName))
						{
							createNewTreeItem = false;
							// The item's previous Schedule is purged from the save cache before
							// the moved schedule takes over that same item.
							Schedule droppedSch = (Schedule)(item.getData());
							//remove old object, potentially in Save Cache
							Session.removeFromSaveCache(droppedSch, true);
							
							//assign the schedule to the target workflowGroup
							draggedSchedule.setWfGroup(dropTargetWfGroup.getName());
							item.setData(draggedSchedule);
							
							//reload all
							BridgeGateController.getInstance().loadWfGroupMap();
							
							// The controller's selected schedule and item are cleared before the
							// tree selection changes and the navigator is synced to it.
							ScheduleController.selectedSchedule = null;
							ScheduleController.selectedScheduleTreeItem = null;
							tree.setSelection(new TreeItem[]{item});
							
							ScheduleController.setWorkflowGroupNavigatorSelection();
							tree.showSelection();
							
							break;
						}
					}
				}
				
				//add the new TreeItem if the schedule is not in the list of items
				if(createNewTreeItem)
				{
					TreeItem newItem = new TreeItem(dropTargetParentItem, SWT.NONE);
					newItem.setText(draggedItem.getText());

					//assign the schedule to the target workflowGroup
					draggedSchedule.setWfGroup(dropTargetWfGroup.getName());
					newItem.setData(draggedSchedule);

					//pick the icon by the schedule's enabled state
					if ( draggedSchedule.getEnabled())
					{
						newItem.setImage(ImageManager.imgSchedule24x16);
					}
					else
					{
						newItem.setImage(ImageManager.imgDisabledSchedule24x16);
					}
					
					//reload all
					BridgeGateController.getInstance().loadWfGroupMap();
					
					ScheduleController.selectedSchedule = null;
					ScheduleController.selectedScheduleTreeItem = null;
					tree.setSelection(new TreeItem[]{newItem});
					
					ScheduleController.setWorkflowGroupNavigatorSelection();
					tree.showSelection();
				}
				
				//remove the schedule
				Iterator it = draggedWfGroup.getWorkFlowMap().values().iterator();
				// Removal from the source group's map is by object identity, so only the dragged
				// Schedule instance is removed.
				while(it.hasNext())
				{
					if(it.next() == draggedSchedule)
					{
						it.remove();
					}
				}
				
				// Refreshing and then reloading rebuilds the group map after the source entry is
				// gone.
				BridgeGateController.getInstance().refreshWfGroupMap();
				BridgeGateController.getInstance().loadWfGroupMap();
				
			} 
			else if (promptDecision == 2) 
			{
				//copy schedules
				StringBuffer errorMessages = new StringBuffer();
				// copyFile follows the same convention as moveSchedule, so its messages are shown
				// first and a true result aborts the drop.
				boolean hasCriticalError = TemplateUtils.copyFile(dragTemplateLocation, dropTemplateLocation, (String)LocalizedText.getLocalizedString("WRN_SCHEDULE"), errorMessages);
				
				if(errorMessages.length() > 0)
				{
					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					mb.setMessage(errorMessages.toString());
					mb.setText(LocalizedText.getLocalizedString("BOX_ERR"));
					mb.open();
				}
				
				if(hasCriticalError)
				{
					throw new Exception("Unable to copy schedule");
				}
				
				boolean createNewTreeItem = true;
				
				//check to see if the dnd destination has an item with the same name - in that case, purge the existing item, and create a new tree item to replace the existing one
				TreeItem[] items = dropTargetParentItem.getItems();
				if ( items != null )
				{
					String fileName = draggedItem.getText();
					for ( int i =0; i < items.length; i++ )
					{
						TreeItem item = items[i];
						if ( item.getText().equals(fileName))
						{
							createNewTreeItem = false;
							// A same-named item in the target group is purged from the save cache
							// and disposed, and a fresh item is created below in its place.
							Schedule droppedCal = (Schedule)item.getData();
							//remove old object, potentially in Save Cache
							Session.removeFromSaveCache(droppedCal, true);
							item.dispose();
							createNewTreeItem = true;
							break;
						}
					}
				}
				
				//add the new TreeItem for the copied schedule
				if(createNewTreeItem)
				{
					// The copied Schedule is looked up in the reloaded map so that the new item
					// holds the loaded copy rather than the source object. Keys match on the
					// account prefix before the first slash, ignoring case (acct/Daily gives
					// acct), and then on the exact group name.
					BridgeGateController.getInstance().loadWfGroupMap();
					Map workflowGroups = BridgeGateController.getInstance().refreshWfGroupMap();
					Iterator itr = workflowGroups.keySet().iterator();
					while(itr.hasNext())
					{
						String key = (String) itr.next();
						String workflowAccount = key.substring(0, key.indexOf("/"));
						if(accountName.toLowerCase().equals(workflowAccount.toLowerCase()))
						{
							WorkflowGroup workflowGroup = (WorkflowGroup) workflowGroups.get(key);
							if(workflowGroup.getName().equals(dropTargetWfGroup.getName()))
							{
								draggedSchedule = (Schedule) workflowGroup.getSchedule(draggedItem.getText());
								break;
							}
						}
					}
					
					TreeItem newItem = new TreeItem(dropTargetParentItem, SWT.NONE);
					newItem.setText(draggedItem.getText());

					//add the schedule
					draggedSchedule.setWfGroup(dropTargetWfGroup.getName());
					newItem.setData(draggedSchedule);

					if(draggedSchedule.getEnabled())
					{
						newItem.setImage(ImageManager.imgSchedule24x16);
					}
					else
					{
						newItem.setImage(ImageManager.imgDisabledSchedule24x16);
					}
					
					//reload all
					BridgeGateController.getInstance().loadWfGroupMap();
					
					ScheduleController.selectedSchedule = null;
					ScheduleController.selectedScheduleTreeItem = null;
					tree.setSelection(new TreeItem[]{newItem});
					
					ScheduleController.setWorkflowGroupNavigatorSelection();
					tree.showSelection();
				}
				
				BridgeGateController.getInstance().refreshWfGroupMap();
				BridgeGateController.getInstance().loadWfGroupMap();
				
				//copy already handled here - don't let the drop move the source
				event.detail = DND.DROP_NONE;
			} 
			else if ( promptDecision == 3)
			{
				// Cancel and any other result, such as closing the window, go through the catch so
				// the drop ends with no operation.
				throw new Exception("User cancelled drop");
			} 
			else 
			{
				throw new Exception("User closed dialog with X");
			}
		}
		catch(Exception e)
		{
			// Any exception here, whether thrown above on purpose or raised by a failed cast or
			// lookup, leaves the drop with no operation.
			event.detail = DND.DROP_NONE;
			return;
		}
	}
}
