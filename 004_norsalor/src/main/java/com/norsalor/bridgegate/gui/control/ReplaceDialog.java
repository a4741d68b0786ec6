/*
 * Builds a modal SWT Find and Replace dialog over one tree of the inbound, outbound or workflow
 * screen, chosen by an integer passed to the constructor. The constructor picks the tree, clears
 * earlier highlights, builds the widgets, then runs its own event loop, so it returns only after
 * the dialog is disposed. Find walks every item, tests the displayed name or the attribute values
 * held in each item's data object, paints matches yellow and stores them in tree order. Next moves
 * an index through that list, and Replace or Replace All rewrite the item text and the matching
 * entries in the data objects. The dialog registers itself in the session under ReplaceDialog
 * while open, and Done, Escape and window close each clear that key.
 */
package com.norsalor.bridgegate.gui.control;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Variable;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.screen.inbound.InboundController;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundController;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowSash;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.workflow.CallPlugin;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.LoopItem;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.VariableItem;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Holds the dialog's widgets and the state of the current search. Every listener reads and writes
 * these fields, so one Find run defines the list that Next, Replace and Replace All work on.
 */
public class ReplaceDialog {
	/**
	 * Taken from the session once, when the instance is created. Every widget and the modal loop
	 * in the constructor use this display.
	 */
	Display display = (Display) Session.getAttribute("DISPLAY");
	/**
	 * Static, so it is shared by all instances. Opening a second dialog reassigns it, and the
	 * Escape and Done handlers dispose whichever shell was stored last.
	 */
	static Shell shell;
	Label lblTitle;
	Label lblDescription;
	Label lblBlackLine;
	Label lblLine1;
	Label lblLine2;
	Label lblBlueSwoosh;
	Label lblReplaceWith;
	Label lblFindWhat;
	Text txtReplaceWith;
	Text txtFindWhat;
	Text txtStatus;
	Text txtFind;
	Button btnCaseSensitive;
	Button btnWrapSearch;
	Button btnExactMatch;
	Button btnForward;
	Button btnBackward;
	Button btnSearchByName;
	Button btnSearchByValue;
	Button btnDone;
	Button btnFind;
	Button btnNext;
	Button btnReplace;
	Button btnReplaceAll;
	/**
	 * Holds one of the three constants below. It selects which tree the constructor searches and
	 * which controller repaintSelectedItem calls.
	 */
	int screen;
	final int INBOUND_SCREEN = 1;
	final int OUTBOUND_SCREEN = 2;
	final int WORKFLOW_SCREEN = 3;
	Tree currentTree;
	TreeItem rootItem;
	/**
	 * Number of items found by the last Find. Find, Next and the direction handlers enable the
	 * Next button only when it is above 1.
	 */
	int matchCount = 0;
	/**
	 * Index of the current match in matchedItemsArray. Find resets it to 0 and Next moves it with
	 * wrap-around.
	 */
	int nextIndex = 0;
	/**
	 * Matches in tree order: each top-level item first, then its descendants depth first. Cleared
	 * at the start of each Find and read by Replace and Replace All.
	 */
	ArrayList<TreeItem> matchedItemsList = new ArrayList<>();
	/**
	 * Snapshot of matchedItemsList, taken only when a Find succeeds and used by Next and for
	 * reselecting. A Find with no match leaves the previous snapshot in place.
	 */
	TreeItem[] matchedItemsArray = new TreeItem[0];

	/**
	 * Blocks until the dialog closes, because it runs the event loop itself at the end. screen
	 * must be 1, 2 or 3 for a tree to be chosen.
	 */
	public ReplaceDialog(int screen) {
		try {
			System.out.println("<ReplaceDialog> loading...");
			// Registered before any widget exists so other code can find the open dialog. Done,
			// Escape and shellClosed set the key back to null.
			Session.setAttribute("ReplaceDialog", this);
			this.screen = screen;
			// Each branch takes the first top-level item as rootItem. An empty or missing tree
			// therefore throws here, the inner catch swallows the error, and the dialog still
			// opens.
			try {
				if (screen == INBOUND_SCREEN) {
					currentTree = InboundController.getCurrentTree();
					rootItem = currentTree.getItems()[0];
				} else if (screen == OUTBOUND_SCREEN) {
					currentTree = OutboundController.getCurrentTargetTree();
					rootItem = currentTree.getItems()[0];
				} else if (screen == WORKFLOW_SCREEN) {
					// The workflow tree is reached through the sash stored in the session, cast
					// first to ClientSashForm and then to WorkflowSash.
					ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
					WorkflowSash workflowSash = (WorkflowSash) currentSash;
					currentTree = workflowSash.workflowItemTree;
					rootItem = currentTree.getItems()[0];

				}
				// Clears highlights left by an earlier Find. Top-level items are painted white
				// directly, and every nested item is painted through resetSearch.
				for (TreeItem item : currentTree.getItems()) {
					item.setBackground(Session.getWhite());
					resetSearch(item);
				}
			} catch (Exception e) {
				// Ignored when no tree is available.
			}
			// APPLICATION_MODAL blocks input to the application's other windows while the dialog
			// is open.
			shell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
			shell.setText(LocalizedText.getLocalizedString("DIAG_TITLE_REPLACE"));
			shell.setSize(450, 290);
			shell.setImage(ImageManager.imgApplicationIcon16);
			display.getBounds();
			// Centres the dialog over the workbench using the fixed 450 by 290 size set above.
			Rectangle rect = shell.getBounds();
			int x = XMLEditor.getCenterXofWorkbench(rect.width);
			int y = XMLEditor.getCenterYofWorkbench(rect.height);
			shell.setLocation(x, y);
			// Clears the session entry when the user closes the window from its title bar.
			shell.addShellListener(new ShellAdapter() {
				public void shellClosed(ShellEvent event) {
					try {
						Session.setAttribute("ReplaceDialog", null);
					} catch (Exception e) {
						new ExceptionScreen(e);
					}
				}
			});
			// Escape is handled explicitly. The key is cleared before dispose, because disposing a
			// shell directly does not pass through shellClosed.
			shell.addListener(SWT.Traverse, new Listener() {
				public void handleEvent(Event event) {
					try {
						switch (event.detail) {
						case SWT.TRAVERSE_ESCAPE:
							Session.setAttribute("ReplaceDialog", null);
							shell.dispose();
						}
					} catch (Exception e) {
						new ExceptionScreen(e);
					}
				}
			});
			lblTitle = new Label(shell, SWT.NONE);
			lblTitle.setBackground(Session.getWhite());
			lblTitle.setFont(Session.getDialogTitleFont());
			lblTitle.setText("  " + LocalizedText.getLocalizedString("DIAG_REPLACE_TITLE"));
			lblDescription = new Label(shell, SWT.NONE);
			lblDescription.setBackground(Session.getWhite());
			lblDescription.setFont(Session.getDialogDescriptionFont());
			lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_REPLACE_DESC"));
			lblBlackLine = new Label(shell, SWT.NONE);
			lblBlackLine.setImage(ImageManager.imgBlackLine);
			lblBlueSwoosh = new Label(shell, SWT.NONE);
			lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);
			lblLine1 = new Label(shell, SWT.NONE);
			lblLine1.setImage(ImageManager.imgLine);
			// The header uses a FormLayout with pixel offsets. createMainContents later installs a
			// new FormLayout on the same shell before placing the body.
			FormLayout form = new FormLayout();
			shell.setLayout(form);
			FormData data;
			data = new FormData();
			data.top = new FormAttachment(0, 0);
			// Offset -47 from the 100 percent edge pins the swoosh image 47 pixels from the right
			// edge. The title and description stop at that same line so they do not overlap it.
			data.left = new FormAttachment(100, -47);
			data.height = 40;
			lblBlueSwoosh.setLayoutData(data);
			data = new FormData();
			data.top = new FormAttachment(0, 0);
			data.left = new FormAttachment(0, 0);
			data.right = new FormAttachment(100, -47);
			data.height = 20;
			lblTitle.setLayoutData(data);
			data = new FormData();
			data.top = new FormAttachment(lblTitle, 0);
			data.left = new FormAttachment(0, 0);
			data.right = new FormAttachment(100, -47);
			data.height = 20;
			lblDescription.setLayoutData(data);
			data = new FormData();
			// The black line sits under the 40-pixel swoosh, which sets where the body area
			// starts.
			data.top = new FormAttachment(lblBlueSwoosh, 0);
			data.left = new FormAttachment(0, 0);
			data.right = new FormAttachment(100, 0);
			data.height = 5;
			lblBlackLine.setLayoutData(data);
			data = new FormData();
			data.top = new FormAttachment(lblBlackLine, 3);
			data.left = new FormAttachment(0, 0);
			data.right = new FormAttachment(100, 0);
			data.height = 1;
			lblLine1.setLayoutData(data);
			createMainContents(shell);
			shell.open();
			Utils.changeStyles(shell);
			// Standard SWT modal loop: dispatch pending events and sleep when none are queued,
			// until Done or Escape disposes the shell.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		} catch (Exception e1) {
			new ExceptionScreen(e1);
		}
	}

	/**
	 * Creates the body widgets and their listeners, then lays them out with absolute offsets. The
	 * text fields and options form a left column starting at x=100, and the action buttons form a
	 * column at x=355.
	 */
	private void createMainContents(Composite parent) {
		parent.setLayout(new FormLayout());
		Label lblFindWhat = new Label(parent, SWT.NONE);
		lblFindWhat.setText(LocalizedText.getLocalizedString("DIAG_FIND_TYPE") + ":");
		txtFindWhat = new Text(parent, SWT.BORDER);
		txtFindWhat.setText("");
		// Any key press in either text field clears the status line, so an old result count is not
		// shown against new input.
		txtFindWhat.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				try {
					txtStatus.setText("");
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		Label lblReplaceWith = new Label(parent, SWT.NONE);
		lblReplaceWith.setText(LocalizedText.getLocalizedString("DIAG_REPLACE_TYPE") + ":");
		txtReplaceWith = new Text(parent, SWT.BORDER);
		txtReplaceWith.setText("");
		txtReplaceWith.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				try {
					txtStatus.setText("");
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnCaseSensitive = new Button(parent, SWT.CHECK);
		btnCaseSensitive.setText(LocalizedText.getLocalizedString("DIAG_SEARCH_CASE_SENS"));
		btnCaseSensitive.setSelection(false);
		btnCaseSensitive.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					txtStatus.setText("");
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnWrapSearch = new Button(parent, SWT.CHECK);
		btnWrapSearch.setText(LocalizedText.getLocalizedString("DIAG_SEARCH_WRAP_SEARCH"));
		btnWrapSearch.setSelection(true);
		// Keeps the Next button consistent with wrap mode. Turning wrap on re-enables Next when
		// there are at least two matches. Turning it off disables Next when the index already sits
		// at the end for the current direction: the last match going forward, or the first going
		// backward.
		btnWrapSearch.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					if (btnForward.getSelection()) {
						if (btnWrapSearch.getSelection()) {
							if (matchCount > 1)
								btnNext.setEnabled(true);
						} else {
							if (nextIndex == matchedItemsArray.length - 1)
								btnNext.setEnabled(false);
						}
					} else {
						if (btnWrapSearch.getSelection()) {
							if (matchCount > 1)
								btnNext.setEnabled(true);
						} else {
							if (nextIndex == 0)
								btnNext.setEnabled(false);
						}
					}
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnExactMatch = new Button(parent, SWT.CHECK);
		btnExactMatch.setText("Exact Match");
		btnExactMatch.setSelection(false);
		btnExactMatch.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
			}
		});
		btnForward = new Button(parent, SWT.RADIO);
		btnForward.setText(LocalizedText.getLocalizedString("DIAG_SEARCH_FORWARD"));
		btnForward.setSelection(true);
		btnForward.setEnabled(true);
		// Choosing Forward also re-enables and ticks Search by Name, and enables Next if a later
		// match exists. For example, with 3 matches and nextIndex 1, 1 < 2, so Next is enabled.
		btnForward.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					btnSearchByName.setEnabled(true);
					btnSearchByName.setSelection(true);
					btnBackward.setSelection(false);
					btnForward.setSelection(true);
					if (matchCount > 1) {
						if (nextIndex < matchedItemsArray.length - 1)
							btnNext.setEnabled(true);
					}
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnBackward = new Button(parent, SWT.RADIO);
		btnBackward.setText(LocalizedText.getLocalizedString("DIAG_SEARCH_BACKWARD"));
		btnBackward.setSelection(false);
		btnBackward.setEnabled(true);
		// Mirror of Forward: Next is enabled only if there is an earlier match, that is, when
		// nextIndex is above 0.
		btnBackward.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					btnBackward.setSelection(true);
					btnForward.setSelection(false);
					btnSearchByName.setEnabled(true);
					btnSearchByName.setSelection(true);
					if (matchCount > 1) {
						if (nextIndex > 0)
							btnNext.setEnabled(true);
					}
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnSearchByName = new Button(parent, SWT.CHECK);
		btnSearchByName.setText(LocalizedText.getLocalizedString("DIAG_SEARCH_BY_NAME"));
		btnSearchByName.setSelection(true);
		btnSearchByName.setEnabled(true);
		// Changing either search mode resets the direction to Forward and enables both direction
		// buttons, which Find disables while it runs.
		btnSearchByName.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				btnForward.setSelection(true);
				btnForward.setEnabled(true);
				btnBackward.setSelection(false);
				btnBackward.setEnabled(true);
			}
		});
		btnSearchByValue = new Button(parent, SWT.CHECK);
		btnSearchByValue.setText(LocalizedText.getLocalizedString("DIAG_SEARCH_BY_VALUE"));
		btnSearchByValue.setSelection(false);
		btnSearchByValue.setEnabled(true);
		btnSearchByValue.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				btnForward.setSelection(true);
				btnForward.setEnabled(true);
				btnBackward.setSelection(false);
				btnBackward.setEnabled(true);
			}
		});
		btnFind = new Button(parent, SWT.PUSH);
		btnFind.setText(LocalizedText.getLocalizedString("DIAG_SEARCH_FIND"));
		btnFind.addListener(SWT.Selection, new Listener() {
			// Ignored unless the find text has a non-blank character. Otherwise it resets all
			// search state, runs the search, then selects the first match, expands the tree and
			// turns the action buttons back on.
			public void handleEvent(Event event) {
				try {
					if (txtFindWhat.getText()!=null && txtFindWhat.getText().trim().length() > 0) {
						matchedItemsList.clear();
						matchCount = 0;
						nextIndex=0;
						btnForward.setSelection(true);
						// The direction and replace buttons stay disabled unless the search finds
						// something.
						btnForward.setEnabled(false);
						btnBackward.setSelection(false);
						btnBackward.setEnabled(false);
						btnReplace.setEnabled(false);
						btnReplaceAll.setEnabled(false);
						// Each top-level item is tested separately because performSearch only visits
						// descendants of the item it is given (the workflow item tree has several).
						for (TreeItem rootItem : currentTree.getItems()) {
						// Top-level items are tested only when at least one search mode is ticked.
						// matched itself would return false when neither is.
						if ((btnSearchByName.getSelection() || btnSearchByValue.getSelection()) && (matched(rootItem))) {
							rootItem.setBackground(display.getSystemColor(SWT.COLOR_YELLOW));
							// list to save matching items
							matchedItemsList.add(rootItem);
							matchCount++;
						}
						// search the children of the root item
						performSearch(rootItem);
						}
						if (matchCount > 0) {
							//Converting Arraylist to array
							matchedItemsArray = matchedItemsList.toArray(new TreeItem[matchedItemsList.size()]);
							txtStatus.setText("Found ... " + matchCount);
							// Expanding first makes nested matches visible, so showSelection can
							// scroll to them.
							Utils.expandTree(currentTree);
							currentTree.setSelection(new TreeItem[] { matchedItemsArray[nextIndex] });
							currentTree.showSelection();
							repaintSelectedItem();
							btnForward.setEnabled(true);
							btnBackward.setEnabled(true);
							btnReplace.setEnabled(true);
							btnReplaceAll.setEnabled(true);
						} else {
							txtStatus.setText("Not Found.");
						}
						// Next is only useful with two or more matches. With one match the first
						// selection already shows it, and with none there is nothing to move to.
						if (matchCount > 1) {
							btnNext.setEnabled(true);
						} else{
							btnNext.setEnabled(false);
						}
					}
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnNext = new Button(parent, SWT.PUSH);
		btnNext.setText(LocalizedText.getLocalizedString("BTN_NEXT"));
		btnNext.setEnabled(false);
		btnNext.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					// Moves the index one step in the chosen direction and wraps at both ends.
					// With 3 matches, forward from index 2 gives 3, which is past length-1, so it
					// becomes 0. Backward from 0 gives -1, which becomes 2.
					if (btnForward.getSelection()) {
						nextIndex++;
						if (nextIndex > matchedItemsArray.length - 1)
							nextIndex = 0;
						currentTree.setSelection(new TreeItem[] { matchedItemsArray[nextIndex] });
						currentTree.showSelection();
						repaintSelectedItem();
						// Without wrap, the button disables itself on reaching the last match
						// going forward, or the first match going backward below.
						if (nextIndex == matchedItemsArray.length - 1 && !btnWrapSearch.getSelection()) {
							btnNext.setEnabled(false);
						}
					} else {
						nextIndex--;
						if (nextIndex < 0)
							nextIndex = matchedItemsArray.length - 1;
						currentTree.setSelection(new TreeItem[] { matchedItemsArray[nextIndex] });
						currentTree.showSelection();
						repaintSelectedItem();
						if (nextIndex == 0 && !btnWrapSearch.getSelection()) {
							btnNext.setEnabled(false);
						}
					}
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnReplace = new Button(parent, SWT.PUSH);
		btnReplace.setText("Replace");
		btnReplace.setSelection(true);
		btnReplace.setEnabled(false);
		btnReplace.addListener(SWT.Selection, new Listener() {
			// Replaces only the current match, matchedItemsList at nextIndex. Does nothing when
			// the replace text is blank or no Find has produced matches.
			public void handleEvent(Event event) {
				if (txtReplaceWith.getText()!=null && txtReplaceWith.getText().trim().length() > 0 && CollectionUtils.isNotEmpty(matchedItemsList)) {
					final boolean isExactMatch = btnExactMatch.getSelection();
					//For name replace.
					if (btnSearchByName.getSelection()) {
						String replaceText = txtReplaceWith.getText();
						TreeItem item = matchedItemsList.get(nextIndex);
						String replacedText = replaceText;
						if (!isExactMatch) {
						replacedText = (StringUtils.replace(item.getText(),
								txtFindWhat.getText(), replaceText));
						}
						item.setText(replacedText);
						replaceName(item, replacedText);
						Utils.expandTree(currentTree);
						currentTree.setSelection(new TreeItem[] { matchedItemsArray[nextIndex] });
						currentTree.showSelection();
						repaintSelectedItem();
						btnForward.setEnabled(true);
						btnBackward.setEnabled(true);
						txtStatus.setText("Replaced ... " + matchCount);
					}
					//For value replace
					if (btnSearchByValue.getSelection()) {
						String replaceText = txtReplaceWith.getText();
						TreeItem item = matchedItemsList.get(nextIndex);
						List<String> valueFoundForKeys = searchInValue(item
								.getData());
						if (null != valueFoundForKeys
								&& valueFoundForKeys.size() > 0) {
							replaceValue(item, valueFoundForKeys.get(0),
									replaceText);
						}
						Utils.expandTree(currentTree);
						currentTree.setSelection(new TreeItem[] { matchedItemsArray[nextIndex] });
						currentTree.showSelection();
						repaintSelectedItem();
						btnForward.setEnabled(true);
						btnBackward.setEnabled(true);
						txtStatus.setText("Replaced ... " + matchCount);
					}
				}	
			}
		});
		btnReplaceAll = new Button(parent, SWT.PUSH);
		btnReplaceAll.setText(LocalizedText.getLocalizedString("DIAG_REPLACE_ALL"));
		btnReplaceAll.setSelection(true);
		btnReplaceAll.setEnabled(false);
		btnReplaceAll.addListener(SWT.Selection, new Listener() {
			// Applies the same rewrite as Replace to every stored match, then reselects the
			// current match. It uses the same guard as Replace.
			public void handleEvent(Event event) {
				if (txtReplaceWith.getText()!=null && txtReplaceWith.getText().trim().length() > 0 && CollectionUtils.isNotEmpty(matchedItemsList)) {
					final boolean isExactMatch = btnExactMatch.getSelection();
					//For name replace.
					if (btnSearchByName.getSelection()) {
						String replaceText = txtReplaceWith.getText();
						String replacedText = replaceText;
						// With Exact Match off, replacedText is recomputed from each item's own
						// text. With it on, every matched item receives the same replace text.
						for (TreeItem item : matchedItemsList) {
							if (!isExactMatch) {
							replacedText = (StringUtils.replace(item.getText(),
									txtFindWhat.getText(), replaceText));
							}
							item.setText(replacedText);
							replaceName(item, replacedText);
						}
						Utils.expandTree(currentTree);
						currentTree.setSelection(new TreeItem[] { matchedItemsArray[nextIndex] });
						currentTree.showSelection();
						repaintSelectedItem();
						btnForward.setEnabled(true);
						btnBackward.setEnabled(true);
					}
					//for value replace.
					if (btnSearchByValue.getSelection()) {
						String replaceText = txtReplaceWith.getText();
						for (TreeItem item : matchedItemsList) {
							List<String> valueFoundForKeys = searchInValue(item
									.getData());
							// searchInValue runs again on each item, so the keys reflect the
							// values as they are now.
							for (String key : valueFoundForKeys) {
								replaceValue(item, key, replaceText);
							}
						}
						Utils.expandTree(currentTree);
						currentTree.setSelection(new TreeItem[] { matchedItemsArray[nextIndex] });
						currentTree.showSelection();
						repaintSelectedItem();
						btnForward.setEnabled(true);
						btnBackward.setEnabled(true);
						txtStatus.setText("Replaced ... " + matchCount);
					}
				}
			}
		});


		lblLine2 = new Label(parent, SWT.NONE);
		lblLine2.setImage(ImageManager.imgLine);
		txtStatus = new Text(parent, SWT.READ_ONLY);
		txtStatus.setText("");
		btnDone = new Button(parent, SWT.PUSH);
		btnDone.setText(LocalizedText.getLocalizedString("DIAG_SEARCH_DONE"));
		btnDone.addListener(SWT.Selection, new Listener() {
			// Closes the dialog the same way as Escape: clear the session key, then dispose, which
			// ends the constructor's event loop.
			public void handleEvent(Event event) {
				Session.setAttribute("ReplaceDialog", null);
				shell.dispose();
			}
		});
		// Positions are absolute pixel offsets from the top-left, except the separator, status
		// text and Done button, which are placed relative to the bottom edge.
		FormData data = new FormData();
		data.top = new FormAttachment(0, 60);
		data.left = new FormAttachment(0, 10);
		lblFindWhat.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(0, 55);
		data.left = new FormAttachment(0, 100);
		data.right = new FormAttachment(100, -100);
		data.height = 18;
		txtFindWhat.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(0, 55);
		data.left = new FormAttachment(0, 355);
		data.height = 25;
		data.width = 85;
		btnFind.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnFind, 5);
		data.left = new FormAttachment(0, 355);
		data.height = 25;
		data.width = 85;
		btnNext.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnNext, 5);
		data.left = new FormAttachment(0, 355);
		data.height = 25;
		data.width = 85;
		btnReplace.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnReplace, 5);
		data.left = new FormAttachment(0, 355);
		data.height = 25;
		data.width = 85;
		btnReplaceAll.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblFindWhat, 15);
		data.left = new FormAttachment(0, 10);
		lblReplaceWith.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblFindWhat, 10);
		data.left = new FormAttachment(0, 100);
		data.right = new FormAttachment(100, -100);
		data.height = 18;
		txtReplaceWith.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblFindWhat, 45);
		data.left = new FormAttachment(0, 100);
		btnCaseSensitive.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnCaseSensitive, 2);
		data.left = new FormAttachment(0, 100);
		btnWrapSearch.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnWrapSearch, 2);
		data.left = new FormAttachment(0, 100);
		btnExactMatch.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnExactMatch, 3);
		data.left = new FormAttachment(0, 100);
		btnForward.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnExactMatch, 3);
		data.left = new FormAttachment(btnForward, 10);
		btnBackward.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnForward, 3);
		data.left = new FormAttachment(0, 100);
		btnSearchByName.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnBackward, 3);
		data.left = new FormAttachment(btnSearchByName, 10);
		btnSearchByValue.setLayoutData(data);
		data = new FormData();
		// Bottom-anchored: 45 pixels above the bottom edge for the separator, 25 for the status
		// text below.
		data.top = new FormAttachment(100, -45);
		lblLine2.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(100, -25);
		data.left = new FormAttachment(0, 10);
		data.height = 15;
		data.width = 80;
		txtStatus.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(100, -36);
		// Done is placed 260 pixels to the right of the 80-pixel status field.
		data.left = new FormAttachment(txtStatus, 260);
		data.height = 25;
		data.width = 85;
		btnDone.setLayoutData(data);
		parent.layout(true);
		Utils.changeStyles(parent);
	}

	/**
	 * Decides whether one item is a hit under the current mode: name only, value only, or either.
	 * It first paints the item white, so an item highlighted by an earlier search loses its
	 * highlight when it no longer matches. Returns false for null, or when neither mode is ticked.
	 */
	private boolean matched(TreeItem item) {
		if (item == null) {
			return false;
		}
		item.setBackground(Session.getWhite());
		if (btnSearchByName.getSelection() && !btnSearchByValue.getSelection()){
			return initiateSearchByName(item);
		} else if (!btnSearchByName.getSelection()
				&& btnSearchByValue.getSelection()) {
			return CollectionUtils.isNotEmpty(searchInValue(item.getData()));
		} else if (btnSearchByName.getSelection()
				&& btnSearchByValue.getSelection()) {
			return (initiateSearchByName(item) || CollectionUtils
					.isNotEmpty(searchInValue(item.getData())));
		}
		return false;
	}

	/**
	 * Compares the name part of the item text with the find text. It uses equals for Exact Match
	 * and contains otherwise, lowercasing both sides when Case Sensitive is off. For example, name
	 * OrderIn and find order match when the search is case-insensitive and not exact, but not when
	 * it is exact.
	 */
	private Boolean initiateSearchByName(TreeItem item) {
		final boolean isExactMatch=btnExactMatch.getSelection();
		String name = getName(item);
		if (btnCaseSensitive.getSelection()) {
			if(isExactMatch){
				if (name.equals(txtFindWhat.getText())) 
					return true;
			} else {
				if (name.contains(txtFindWhat.getText())) 
					return true;
			}
		} else {
			if(isExactMatch){
				if (name.toLowerCase().equals(txtFindWhat.getText().toLowerCase()))
					return true;
			} else {
				if (name.toLowerCase().contains(txtFindWhat.getText().toLowerCase()))
					return true;
			}
		}
		return false;
	}

	/*
	 * recursion to search all children of the treeItem
	 */
	private void performSearch(TreeItem parentItem) {
		if (parentItem == null) {
			return;
		}
		// Visits children depth first in tree order, so matchedItemsList follows the order items
		// appear in when the tree is fully expanded. The starting item itself is not tested here,
		// which is why Find tests each top-level item before calling this.
		TreeItem[] items = parentItem.getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem item = items[i];
			if (matched(item)) {
				//highlight name
				item.setBackground(display.getSystemColor(SWT.COLOR_YELLOW));
				// list to save matching items
				matchedItemsList.add(item);
				matchCount++;
			}
			// Recursion descends only into items that have children, so its depth equals the depth
			// of the tree.
			if (item.getItemCount() > 0) {
				performSearch(item);
			}
		}
	}
	
	/**
	 * Passes true to the controller method for the chosen screen after the selection has changed.
	 * Any other screen value does nothing.
	 */
	private void repaintSelectedItem() {
		if (screen==INBOUND_SCREEN){
			InboundController.showTreeItem(true);
		} else if (screen==OUTBOUND_SCREEN){
			OutboundController.setTargetTreeItemSelection(true);
		} else if (screen==WORKFLOW_SCREEN){
			WorkflowController.setWorkflowItemTreeSelection(true);
		}
	}

	/*
	 * recursion to reset the background of all nested children
	 * of the treeItem to white
	 */
	private void resetSearch(TreeItem parentItem) {
		if (parentItem == null) {
			return;
		}
		TreeItem[] items = parentItem.getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem item = items[i];
			// Every descendant is painted white, whether or not it was highlighted.
			item.setBackground(Session.getWhite());
			if (item.getItemCount() > 0) {
				resetSearch(item);
			}
		}
	}

	/**
	 * Returns the text after the first colon, which is what name search compares. For example,
	 * Loop:Items gives Items and abc gives abc. A text ending in its first colon, such as Name:,
	 * is returned whole because nothing follows the colon.
	 */
	private String getName(TreeItem item) {
		String name = item.getText();
		// strip the prefix before the first ':'
		int index = name.indexOf(":");
		if (index == -1)
			return name;
		if (index + 1 < name.length())
			return name.substring(index + 1);
		return name;
	}

	/*
	 * Search in adaptor values
	 */

	private List<String> searchInValue(Object item) {
		// Collects the keys whose values contain the find text, for the data types handled below.
		// Any other type, or null, yields an empty list. Only the CallPlugin branch honours Exact
		// Match; the map and condition branches always use contains.
		List<String> valueFoundForkey = new ArrayList<>();
		// Get values of getdata/plugin which are stored in hash map
		if (item instanceof GetData || item instanceof Plugin) {
			HashMap<String, Object> adapterAttribMap = null;
			if (item instanceof GetData) {
				GetData getDataItem = (GetData) item;
				if (null != getDataItem
						&& null != getDataItem.getAdapterAttribMap()) {
					adapterAttribMap = getDataItem.getAdapterAttribMap();
					// The NAME entry is removed from the map the getter returns before scanning,
					// so that key is never reported as a value match.
					adapterAttribMap.remove("NAME");
				}
			} else {
				Plugin pluginItem = (Plugin) item;
				if (null != pluginItem
						&& null != pluginItem.getOutboundArgMap()) {
					adapterAttribMap = pluginItem.getOutboundArgMap();
					adapterAttribMap.remove("NAME");
				}
			}
			// Values are converted with toString and compared after lowercasing both sides when
			// Case Sensitive is off. Null values are skipped.
			for (Map.Entry<String, Object> entry : adapterAttribMap.entrySet()) {
				if (null == entry.getValue())
					continue;
				String value = entry.getValue().toString();
				String searchText = txtFindWhat.getText();
				if (!btnCaseSensitive.getSelection()) {
					value = value.toLowerCase();
					searchText = searchText.toLowerCase();
				}
				if (value.contains(searchText)) {
					valueFoundForkey.add(entry.getKey());
				}
			}
		}
		// Get values of sendata/translate/variable item which are stored in
		// HashMap
		if (item instanceof SendData || item instanceof Translate
				|| item instanceof VariableItem) {
			// Starts from an empty map, so a SendData, Translate or VariableItem whose map is null
			// simply yields no keys.
			HashMap<String, String> adapterAttribMap = new HashMap<>();
			if (item instanceof SendData) {
				SendData sendData = (SendData) item;
				if (null != sendData
						&& null != sendData.getOutboundTemplate()
								.getAdapterAttributeMap()) {
					adapterAttribMap = sendData.getOutboundTemplate()
							.getAdapterAttributeMap();
					adapterAttribMap.remove("NAME");
				}
			} else if (item instanceof VariableItem) {
				// Only the first variable in the item's list is searched.
				VariableItem variableItem = (VariableItem) item;
				if (null != variableItem
						&& null != ((Variable) variableItem.getVariableList().get(0))
								.getFieldMap()) {
					adapterAttribMap = ((Variable) variableItem.getVariableList().get(0))
							.getFieldMap();
					adapterAttribMap.remove("NAME");
				}
			} else {
				Translate translate = (Translate) item;
				if (null != translate
						&& null != translate.getTemplateAttribs()) {
					adapterAttribMap = translate.getTemplateAttribs();
					adapterAttribMap.remove("NAME");
				}
			}
			for (Map.Entry<String, String> entry : adapterAttribMap.entrySet()) {
				String value = entry.getValue();
				if (StringUtils.isEmpty(value))
					continue;
				String searchText = txtFindWhat.getText();
				if (!btnCaseSensitive.getSelection()) {
					value = value.toLowerCase();
					searchText = searchText.toLowerCase();
				}

				if (value.contains(searchText)) {
					valueFoundForkey.add(entry.getKey());
				}
			}
		}

		// Get values of callplugin item which are stored in field list
		if (item instanceof CallPlugin) {
			CallPlugin callPlugin = (CallPlugin) item;
			if (null != callPlugin
					&& null != callPlugin.getPlugin().getInboundFieldList()) {
				ArrayList<Field> fields = callPlugin.getPlugin()
						.getInboundFieldList();
				// Matching argument names are joined with commas into one entry, for example
				// arg1,arg2, which replaceValue later splits again. This type therefore
				// contributes at most one key.
				List<String> keysList = new ArrayList<>();
				for (Field field : fields) {
					String value = field.getValue();
					if (StringUtils.isEmpty(value))
						continue;
					String searchText = txtFindWhat.getText();
					if (!btnCaseSensitive.getSelection()) {
						value = value.toLowerCase();
						searchText = searchText.toLowerCase();
					}
					final boolean isExactMatch=btnExactMatch.getSelection();
					if(!isExactMatch) {		
					if (value.contains(searchText)) {
						keysList.add(field.getArgName());
					}
					} else {
						if(value.equals(searchText))
							keysList.add(field.getArgName());
					}
				}
				if (!keysList.isEmpty())
					valueFoundForkey.add(StringUtils.join(keysList, ","));
			}
		}
		
		//Get values of IF and Loop item which are stored in condition list
		if (item instanceof ItemList) {
			ItemList itemList = (ItemList) item;
			if (null != itemList && null != itemList.getConditionList()) {
				// Every condition's attribute map is scanned and its matching keys are added. The
				// same key can appear more than once if several conditions match on it.
				List<Condition> conditionList = itemList.getConditionList();
				for (Condition cond : conditionList) {
					Map<String, String> adapterAttribMap = cond
							.getAttributeMap();
					for (Map.Entry<String, String> entry : adapterAttribMap
							.entrySet()) {
						String value = entry.getValue();
						if (StringUtils.isEmpty(value))
							continue;
						String searchText = txtFindWhat.getText();
						if (!btnCaseSensitive.getSelection()) {
							value = value.toLowerCase();
							searchText = searchText.toLowerCase();
						}
						if (value.contains(searchText)) {
							valueFoundForkey.add(entry.getKey());
						}
					}
				}
			}
		} else if (item instanceof LoopItem) {
			LoopItem loopItem = (LoopItem) item;
			if (null != loopItem && null != loopItem.getConditionList()) {
				List<Condition> conditionList = loopItem.getConditionList();
				for (Condition cond : conditionList) {
					Map<String, String> adapterAttribMap = cond
							.getAttributeMap();
					for (Map.Entry<String, String> entry : adapterAttribMap
							.entrySet()) {
						String value = entry.getValue();
						if (StringUtils.isEmpty(value))
							continue;
						String searchText = txtFindWhat.getText();
						if (!btnCaseSensitive.getSelection()) {
							value = value.toLowerCase();
							searchText = searchText.toLowerCase();
						}
						if (value.contains(searchText)) {
							valueFoundForkey.add(entry.getKey());
						}
					}
				}
			}
		}
		return valueFoundForkey;
	}

	private List<String> searchinWf(String valueFoundForkey,
			ArrayList<IWorkflowItem> wfList) {
		List<String> valueFoundForkeys = new ArrayList<>();
		for (IWorkflowItem workFlowItem : wfList) {
			valueFoundForkeys = searchInValue(workFlowItem);
			if (CollectionUtils.isNotEmpty(valueFoundForkeys))
				break;
		}
		return valueFoundForkeys;
	}

	/**
	 * Updates the model name only when the item's data is a WorkflowItem. The caller has already
	 * changed the tree text.
	 */
	private void replaceName(TreeItem item, String newName) {
		if (item.getData() instanceof WorkflowItem) {
			WorkflowItem wfItem = (WorkflowItem) item.getData();
			wfItem.setName(newName);
		}
	}

	private void replaceValue(TreeItem item, String key, String value) {
		// Rewrites the value under key in the data object behind the item, then writes the map
		// back through the object's setter and reattaches the object to the item. Each data type
		// keeps its values in a different place, matching the branches of searchInValue.
		HashMap<String, Object> adapterAttribMap = null;
		if (item.getData() instanceof GetData) {
			GetData data = (GetData) item.getData();
			adapterAttribMap = data.getAdapterAttribMap();
			replaceinAttributes(key, value, adapterAttribMap);
			data.setAdapterAttribMap(adapterAttribMap);
			item.setData(data);
		} else if (item.getData() instanceof Plugin) {
			Plugin data = (Plugin) item.getData();
			adapterAttribMap = data.getOutboundArgMap();
			replaceinAttributes(key, value, adapterAttribMap);
			data.setOutboundArgMap(adapterAttribMap);
			item.setData(data);
		} else if (item.getData() instanceof SendData) {
			SendData data = (SendData) item.getData();
			adapterAttribMap = (HashMap) data.getOutboundTemplate()
					.getAdapterAttributeMap();
			replaceinAttributes(key, value, adapterAttribMap);
			data.getOutboundTemplate().setAdapterAttributeMap((HashMap) adapterAttribMap);
			item.setData(data);
		} else if (item.getData() instanceof Translate) {
			Translate data = (Translate) item.getData();
			adapterAttribMap = data.getTemplateAttribs();
			replaceinAttributes(key, value, adapterAttribMap);
			data.setAttribs(adapterAttribMap);
			item.setData(data);
		} else if (item.getData() instanceof VariableItem) {
			VariableItem data = (VariableItem) item.getData();
			// As in searchInValue, only the first variable in the list is used.
			adapterAttribMap = ((Variable) data.getVariableList().get(0)).getFieldMap();
			replaceinAttributes(key, value, adapterAttribMap);
			((Variable) data.getVariableList().get(0)).setFieldMap(adapterAttribMap);
			item.setData(data);
		} else if (item.getData() instanceof CallPlugin) {
			CallPlugin data = (CallPlugin) item.getData();
			ArrayList<Field> fields = data.getPlugin().getInboundFieldList();
			// A blank key means no argument matched, so nothing is changed.
			if (StringUtils.isBlank(key))
				return;
			// The comma-joined key from searchInValue is split and trimmed, so arg1, arg2 gives
			// the names arg1 and arg2.
			List<String> keysList = Stream.of(key.split(",")).map(String::trim)
					.collect(Collectors.toList());
			for (Field field : fields) {
				if (keysList.contains(field.getArgName())) {
					// Each matching field is rewritten by replacing the find text inside its
					// current value.
					field.setValue(StringUtils.replace(field.getValue(), txtFindWhat.getText(), value));
				}
			}
		} else if (item.getData() instanceof ItemList) {
			ItemList data = (ItemList) item.getData();
			ArrayList<Condition> conditionList = data.getConditionList();
			// The same key is applied to every condition. Conditions without a String value under
			// that key are left unchanged by replaceinAttributes.
			for (Condition cond : conditionList) {
				Map<String, String> attribMap = cond.getAttributeMap();
				replaceinAttributes(key, value, attribMap);
				cond.setAttributeMap(attribMap);
				// A separate copy of the updated map is passed to setAttribs, so the two setters
				// do not receive the same map instance.
				HashMap vals = new HashMap();
				vals.putAll(attribMap);
				cond.setAttribs(vals);
			}
			data.setConditionList(conditionList);
			item.setData(data);
		}
	}

	/**
	 * Changes only String values; a missing key or a value of another type leaves the map
	 * untouched. Without Exact Match every occurrence of the find text is replaced, so ORDER_IN
	 * with find IN and replace OUT becomes ORDER_OUT. With it, the whole value becomes the replace
	 * text.
	 */
	private void replaceinAttributes(String key, String value, Map adapterAttribMap) {
		final boolean isExactMatch=(btnExactMatch.getSelection());
		Object object = adapterAttribMap.get(key);
		if (object instanceof String) {
			String valueStr = (String) object;
			if(!isExactMatch) {
				valueStr = StringUtils.replace(valueStr, txtFindWhat.getText(), value);
			} else {
				valueStr=value;
			}
			adapterAttribMap.put(key, valueStr);
		}
	}
}
