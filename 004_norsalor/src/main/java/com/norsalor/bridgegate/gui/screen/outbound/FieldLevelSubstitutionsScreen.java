/*
 * Builds and drives an SWT tab for editing the field-level substitutions of the outbound template
 * stored in the session under SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE. A tree at the top lists the
 * Substitution objects from the template's substitute map, and selecting one rebuilds the property
 * panel below it and loads that substitution into it. Each editor writes back into the
 * Substitution held as the selected tree item's data and then refreshes that item's text, so the
 * selected-item field is the state every handler shares. Choosing a record type clears the
 * dependent values and refills the record-name and field-name combos in a cascade. Record names
 * apply only to custom database fields and plugins.
 */
package com.norsalor.bridgegate.gui.screen.outbound;

import com.google.common.collect.Lists;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.Substitution;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.RegularExpressionDialog;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.MenubarManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * getMapName and getLocalizedMapName are called unqualified and have no static import, so they
 * come from the superclass chain.
 */
public class FieldLevelSubstitutionsScreen extends OutboundScreenBase {
	Composite fieldLevelSubComposite;
	ViewForm fieldLevelSubPropsViewForm;
	/**
	 * Tree item whose data is the Substitution being edited. Every setter casts this item's data
	 * and writes into it, so it must be non-null whenever the panel is enabled. It is set to null
	 * when the tree has no usable selection.
	 */
	TreeItem selectedFieldLevelSubstitutionTreeItem;
	
	Tree fieldSubTree;
	
	/**
	 * These widget fields are reassigned each time createFieldLevelSubstitutionPropsComposite
	 * runs. After every tree selection they refer to the newest panel's controls.
	 */
	Combo cmbFldLevelRecordType;
	Combo cmbFldLevelRecordName;
	Combo cmbFldLevelMapName;
	Combo cmbFldLevelOperator;
	Text txtFldLevelValueToReplace;
	Text txtFldLevelReplacementValue;

	/**
	 * Both '...' buttons open the same regular-expression dialog. They are enabled only while the
	 * chosen operator is REGULAR_EXPRESSION.
	 */
	Button btnRegExpression1;
	Button btnRegExpression2;
	Button btnNot;
	Button btnReplaceEntireField;
	
	/**
	 * Labels are kept as fields so that their text and enabled state can follow the record type
	 * and field name choices.
	 */
	Label lblFldLevelMapName;
	Label lblFldLevelRecordName;
	Label lblFldLevelOperator;
	Label lblFldLevelValueToReplace;
	Label lblFldLevelReplacementValue;

	/**
	 * Builds a scrolling container in the given tab. The substitution tree sits 10 pixels from the
	 * top and sides with a fixed 60-pixel height, and the property view form fills everything
	 * below it. The 290 by 560 minimum size makes scroll bars appear when the tab is smaller than
	 * that.
	 */
	public FieldLevelSubstitutionsScreen(TabFolder tabFolder, TabItem tabItem) {
		ScrolledComposite sc = new ScrolledComposite(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);

        sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);
        sc.setMinWidth(290);
        sc.setMinHeight(560);
        
        //create  mapProps FormLayout
        fieldLevelSubComposite = new Composite(sc, SWT.BORDER);
        fieldLevelSubComposite.setLayout(new FormLayout());
        
        //create subSelectTree
        fieldSubTree = new Tree(fieldLevelSubComposite, SWT.BORDER);
        fieldSubTree.setMenu(MenubarManager.getOutboundFieldSubstitutionsMenu(fieldSubTree));
        // Loading the chosen substitution happens inside the event loop. Any failure is shown in
        // an ExceptionScreen instead of propagating out of the listener.
        fieldSubTree. addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                try {
                    setFieldLevelSubstitutionTreeItemSelection();
                } catch (Throwable t) {
                    @SuppressWarnings(value = { "unused" })
                    ExceptionScreen ignored = new ExceptionScreen(t);
                }
            }}
        );
        fieldSubTree.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                int i = e.button;

                // Button 3 is the right mouse button. On each right press a freshly built menu
                // replaces the tree's previous one before it can open.
                if (i == 3) {
                    Menu m = MenubarManager.getOutboundFieldSubstitutionsMenu(fieldSubTree);

                    fieldSubTree.setMenu(m);
                }
            }
        });

        //create properties viewForm
        fieldLevelSubPropsViewForm = new ViewForm(fieldLevelSubComposite, 0);
        // Builds an initial property panel so that the view form has content before any
        // substitution is selected.
        createFieldLevelSubstitutionPropsComposite();

        FormData data = new FormData();
        data.top = new FormAttachment(0, 10);
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(100, -10);
        data.height = 60;
        fieldSubTree.setLayoutData(data);

        data = new FormData();
        // Attaching the view form's top edge to the tree keeps the form directly below the tree at
        // any window size.
        data.top = new FormAttachment(fieldSubTree, 0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.bottom = new FormAttachment(100, 0);
        fieldLevelSubPropsViewForm.setLayoutData(data);
	
        sc.setContent(fieldLevelSubComposite);
        tabItem.setControl(sc);
        Utils.changeStyles(sc);
        Utils.changeStyles(fieldLevelSubComposite);
	}

	
	/**
	 * Creates a new property panel, sets it as the view form's content and reassigns every widget
	 * field to the new controls. At the start the record-name row is hidden, and the operator,
	 * NOT, value fields and regex buttons are disabled. The record type combo, the field name
	 * combo and the replace-entire-field check start enabled. The layout has two columns: labels
	 * at x=10, and inputs from x=120 to 10 pixels from the right edge, each row attached below the
	 * input above it.
	 */
	public void createFieldLevelSubstitutionPropsComposite() {
		Composite fieldLevelSubPropsComposite = new Composite(fieldLevelSubPropsViewForm, 0);
		fieldLevelSubPropsComposite.setLayout(new FormLayout());

	    //labels & input fields

	    Label lblFldLevelRecordType = new Label(fieldLevelSubPropsComposite, 0);
	    lblFldLevelRecordType.setText(LocalizedText.getLocalizedString("LBL_REC_NAME"));

	    lblFldLevelRecordName = new Label(fieldLevelSubPropsComposite, 0);
	    // Hidden and disabled until enableDisableFieldLevelSubRecordName sees a custom database
	    // field or plugin type and relabels it.
	    lblFldLevelRecordName.setText(LocalizedText.getLocalizedString("LBL_CUSTOM_DB_FIELD"));
	    lblFldLevelRecordName.setVisible(false);
	    lblFldLevelRecordName.setEnabled(false);

	    lblFldLevelMapName = new Label(fieldLevelSubPropsComposite, 0);
	    lblFldLevelMapName.setText(LocalizedText.getLocalizedString("LBL_FLD_NAME"));

	    cmbFldLevelRecordType = new Combo(fieldLevelSubPropsComposite, SWT.READ_ONLY | SWT.BORDER);
	    cmbFldLevelRecordType.addListener(SWT.Selection, new Listener() {
	      public void handleEvent(Event event) {
	        try {
	          // The placeholder entries become an empty string before conversion to the core
	          // record type.
	          String recType = cmbFldLevelRecordType.getText();

	          if (recType.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))
	              || recType.equals(LocalizedText.getLocalizedString("SELECT")))
	            recType = "";
	          recType = Utils.getCoreRecordType(recType);
	          setFieldLevelSubRecTypeSelection(recType);
	        } catch (Throwable t) {
	          @SuppressWarnings(value = { "unused" })
	          ExceptionScreen ignored = new ExceptionScreen(t);
	        }
	      }
	    });

	    // Unlike the record type combo this combo is editable. Focus loss is handled as well as
	    // selection, so a typed name is also applied.
	    cmbFldLevelRecordName = new Combo(fieldLevelSubPropsComposite, SWT.BORDER);
	    cmbFldLevelRecordName.setVisible(false);
	    cmbFldLevelRecordName.setEnabled(false);
	    cmbFldLevelRecordName.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
	    cmbFldLevelRecordName.addListener(SWT.Selection, new Listener() {
	      public void handleEvent(Event event) {
	          try {
	              processFieldLevelSubRecordNameSelection();
	          } catch (Throwable t) {
	              @SuppressWarnings(value = { "unused" })
	              ExceptionScreen ignored = new ExceptionScreen(t);
	          }
	      }
	    });
	    // Typed text is applied when the combo loses focus, through the same path as a choice made
	    // from the list.
	    cmbFldLevelRecordName.addFocusListener(new FocusAdapter() {
	        public void focusLost(FocusEvent event) {
	            try {
	                processFieldLevelSubRecordNameSelection();
	            } catch (Throwable t) {
	                @SuppressWarnings(value = { "unused" })
	                ExceptionScreen ignored = new ExceptionScreen(t);
	            }
	        }
	    });

	    // Also editable, for the same reason as the record-name combo.
	    cmbFldLevelMapName = new Combo(fieldLevelSubPropsComposite, SWT.BORDER);
	    cmbFldLevelMapName.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
	    cmbFldLevelMapName.addListener(SWT.Selection, new Listener() {
	      public void handleEvent(Event event) {
	        try {
	          String mapName = cmbFldLevelMapName.getText();

	          if (mapName.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))
	              || mapName.equals(LocalizedText.getLocalizedString("SELECT")))
	            mapName = "";

	          String recType = cmbFldLevelRecordType.getText() != null ? cmbFldLevelRecordType.getText() : "";

	          recType = Utils.getCoreRecordType(recType);
	          // A selection goes through the inherited getMapName together with the record type.
	          // Focus loss below uses Utils.getCoreMapName without the type. Both paths then store
	          // the result through setFieldLevelSubMapNameSelection.
	          mapName = getMapName(recType, mapName);
	          setFieldLevelSubMapNameSelection(mapName);
	        } catch (Throwable t) {
	          @SuppressWarnings(value = { "unused" })
	          ExceptionScreen ignored = new ExceptionScreen(t);
	        }
	      }
	    });
        cmbFldLevelMapName.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                try {
                    String mapName = cmbFldLevelMapName.getText();
                    
                    if (mapName.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || mapName.equals(LocalizedText.getLocalizedString("SELECT")))
                        mapName = "";


                    mapName = Utils.getCoreMapName(mapName, false);
                    setFieldLevelSubMapNameSelection(mapName);
                } catch (Throwable t) {
                    @SuppressWarnings(value = { "unused" })
                    ExceptionScreen ignored = new ExceptionScreen(t);
                }
            }
        });
	    
	    
	    lblFldLevelOperator = new Label(fieldLevelSubPropsComposite, 0);
	    lblFldLevelOperator.setEnabled(false);
	    lblFldLevelOperator.setText(LocalizedText.getLocalizedString("LBL_OPERATOR"));

	    btnNot = new Button(fieldLevelSubPropsComposite, SWT.CHECK);
	    btnNot.setText(LocalizedText.getLocalizedString("BTN_NOT"));
	    btnNot.setEnabled(false);
        // Writes the checkbox state directly into the selected substitution. This needs a selected
        // item, which exists whenever the panel is enabled. The item text is not refreshed here.
        btnNot.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                Substitution sub = (Substitution) selectedFieldLevelSubstitutionTreeItem.getData();
                sub.setCompareActionNot(btnNot.getSelection());
            }
        });

	    cmbFldLevelOperator = new Combo(fieldLevelSubPropsComposite, SWT.READ_ONLY | SWT.BORDER);
	    cmbFldLevelOperator.setEnabled(false);
	    // The items are the localized compare-type names. The handler converts the chosen text
	    // back to the core name before storing it.
	    cmbFldLevelOperator.setItems(Condition.getLocalizedCompareTypes());
	    cmbFldLevelOperator.addListener(SWT.Selection, new Listener() {
	      public void handleEvent(Event event) {
	        try {
	          // Both regex buttons are disabled first and re-enabled only for REGULAR_EXPRESSION,
	          // so switching away from that operator turns them off again.
	          btnRegExpression1.setEnabled(false);
	          btnRegExpression2.setEnabled(false);

	          String comparator = Condition.getCompareTypeFromLocalizedType(cmbFldLevelOperator.getText());

	          if (comparator.equals("REGULAR_EXPRESSION")) {
	            btnRegExpression1.setEnabled(true);
	            btnRegExpression2.setEnabled(true);
	          }
	          setFieldLevelSubComparatorSelection(comparator);
	        } catch (Throwable t) {
	          @SuppressWarnings(value = { "unused" })
	          ExceptionScreen ignored = new ExceptionScreen(t);
	        }
	      }
	    });

	    lblFldLevelValueToReplace = new Label(fieldLevelSubPropsComposite, 0);
	    lblFldLevelValueToReplace.setEnabled(false);
	    lblFldLevelValueToReplace.setText(LocalizedText.getLocalizedString("LBL_VAL_TO_COMPARE"));

	    txtFldLevelValueToReplace = new Text(fieldLevelSubPropsComposite, SWT.BORDER);
	    txtFldLevelValueToReplace.setEnabled(false);
	    // The compare value is stored only when the field loses focus, not on each keystroke.
	    txtFldLevelValueToReplace.addFocusListener(new FocusAdapter() {
	    	public void focusLost(FocusEvent event) {
	    		try {
	    			setFieldLevelSubCompareValue(txtFldLevelValueToReplace.getText());
	    		} catch (Throwable t) {
	    			@SuppressWarnings(value = { "unused" })
	    			ExceptionScreen ignored = new ExceptionScreen(t);
	    		}
	    	}
	    });

	    btnRegExpression1 = new Button(fieldLevelSubPropsComposite, SWT.PUSH);
	    btnRegExpression1.setEnabled(false);
	    btnRegExpression1.setText("...");
		btnRegExpression1.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				try {
					// Both buttons construct the dialog with the same arguments and hand it both
					// the compare text field and the replacement text field.
					@SuppressWarnings(value = { "unused" })
					RegularExpressionDialog ignored = new RegularExpressionDialog(txtFldLevelValueToReplace, txtFldLevelReplacementValue, -1, null);
				} catch (Throwable t) {
					@SuppressWarnings(value = { "unused" })
					ExceptionScreen ignored = new ExceptionScreen(t);
				}
			}
		});

	    lblFldLevelReplacementValue = new Label(fieldLevelSubPropsComposite, 0);
	    lblFldLevelReplacementValue.setEnabled(false);
	    lblFldLevelReplacementValue.setText(LocalizedText.getLocalizedString("LBL_REPLACEMENT_VAL."));

	    txtFldLevelReplacementValue = new Text(fieldLevelSubPropsComposite, SWT.BORDER);
	    txtFldLevelReplacementValue.setEnabled(false);
	    // Like the compare value, the replacement is stored only on focus loss.
	    txtFldLevelReplacementValue.addFocusListener(new FocusAdapter() {
	      public void focusLost(FocusEvent event) {
	    	  try {
	    		  setFieldLevelSubReplaceValue(txtFldLevelReplacementValue.getText());
	    	  } catch (Throwable t) {
	    		  @SuppressWarnings(value = { "unused" })
	    			ExceptionScreen ignored = new ExceptionScreen(t);
	    	  }
	      }
	    });

	    btnRegExpression2 = new Button(fieldLevelSubPropsComposite, SWT.PUSH);
	    btnRegExpression2.setEnabled(false);
	    btnRegExpression2.setText("...");
	    btnRegExpression2.addListener(SWT.Selection, new Listener() {
	    	public void handleEvent(Event e) {
	    		try {
	    			@SuppressWarnings(value = { "unused" })
	    			RegularExpressionDialog ignored = new RegularExpressionDialog(txtFldLevelValueToReplace, txtFldLevelReplacementValue, -1, null);
	    		} catch (Throwable t) {
	    			@SuppressWarnings(value = { "unused" })
	    			ExceptionScreen ignored = new ExceptionScreen(t);
	    		}
	    	}
	    });
	    
		btnReplaceEntireField = new Button(fieldLevelSubPropsComposite, SWT.CHECK);
		// Unlike the other editors, this check starts enabled and is not switched by the field
		// name choice.
		btnReplaceEntireField.setEnabled(true);
		btnReplaceEntireField.setText(LocalizedText.getLocalizedString("LBL_REPLACE_ENTIRE_FIELD"));
        // Like the NOT check, this writes straight into the selected substitution and does not
        // retitle the item.
        btnReplaceEntireField.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {				
                Substitution sub = (Substitution) selectedFieldLevelSubstitutionTreeItem.getData();
                sub.setReplaceEntireField(btnReplaceEntireField.getSelection());
			}
		});

	    
	    // Labels are offset 8 pixels below the control above them and inputs 5 pixels, so each
	    // label sits 3 pixels lower than its input.
	    FormData data = new FormData();
	    data.top = new FormAttachment(0, 8);
	    data.left = new FormAttachment(0, 10); 
	    lblFldLevelRecordType.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(0, 5);
	    data.left = new FormAttachment(0, 120);
	    data.right = new FormAttachment(100, -10);
	    cmbFldLevelRecordType.setLayoutData(data);
	    
	    data = new FormData();
	    // The rows below attach to the record-name combo. FormLayout still positions hidden
	    // controls, so that row's space stays in the layout when it is hidden.
	    data.top = new FormAttachment(cmbFldLevelRecordType, 8);
	    data.left = new FormAttachment(0, 10); 
	    lblFldLevelRecordName.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(cmbFldLevelRecordType, 5);
	    data.left = new FormAttachment(0, 120);
	    data.right = new FormAttachment(100, -10);
	    cmbFldLevelRecordName.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(cmbFldLevelRecordName, 8);
	    data.left = new FormAttachment(0, 10); 
	    lblFldLevelMapName.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(cmbFldLevelRecordName, 5);
	    data.left = new FormAttachment(0, 120);
	    data.right = new FormAttachment(100, -10);
	    cmbFldLevelMapName.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(cmbFldLevelMapName, 8);
	    data.left = new FormAttachment(0, 10); 
	    lblFldLevelOperator.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(cmbFldLevelMapName, 5);
	    data.left = new FormAttachment(0, 120);
	    data.right = new FormAttachment(100, -10);
	    cmbFldLevelOperator.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(cmbFldLevelMapName, 5);
	    // The NOT check's right edge is attached to the operator combo's left edge, which places
	    // it in the label column just left of x=120.
	    data.right = new FormAttachment(cmbFldLevelOperator, 0);
	    btnNot.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(cmbFldLevelOperator, 8);
	    data.left = new FormAttachment(0, 10); 
	    lblFldLevelValueToReplace.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(cmbFldLevelOperator, 5);
	    data.left = new FormAttachment(0, 120);
	    // The text field ends 40 pixels from the right edge. The '...' button spans from the
	    // field's right edge to 10 pixels from the edge, a 30-pixel slot.
	    data.right = new FormAttachment(100, -40);
	    txtFldLevelValueToReplace.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(cmbFldLevelOperator, 5);
	    data.left = new FormAttachment(txtFldLevelValueToReplace, 0);
	    data.right = new FormAttachment(100, -10);
	    btnRegExpression1.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(txtFldLevelValueToReplace, 8);
	    data.left = new FormAttachment(0, 10); 
	    lblFldLevelReplacementValue.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(txtFldLevelValueToReplace, 5);
	    data.left = new FormAttachment(0, 120);
	    data.right = new FormAttachment(100, -40);
	    txtFldLevelReplacementValue.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(txtFldLevelValueToReplace, 5);
	    data.left = new FormAttachment(txtFldLevelReplacementValue, 0);
	    data.right = new FormAttachment(100, -10);
	    btnRegExpression2.setLayoutData(data);
	    
	    data = new FormData();
	    // The replace-entire-field check is placed below the replacement label, not below its text
	    // field.
	    data.top = new FormAttachment(lblFldLevelReplacementValue, 8);
	    data.left = new FormAttachment(0, 10); 
	    btnReplaceEntireField.setLayoutData(data);
	    
	    fieldLevelSubPropsComposite.layout();
	    fieldLevelSubPropsViewForm.setContent(fieldLevelSubPropsComposite);
	    Utils.changeStyles(fieldLevelSubPropsComposite);
	}

	/**
	 * Builds the tree text as [type]/[field]   [value/replacement] and inserts the custom database
	 * field or plugin name as a middle segment when one is set. Null parts become empty strings.
	 * For example, a PLUGIN substitution with plugin P1, map name M, compare value a and
	 * replacement b gives [localized PLUGIN]/[P1]/[localized M]   [FRG_VALUE_ text, a, /,
	 * FRG_REPLACE_WITH_ text, b].
	 */
	private String getSubstitutionTitle(Substitution sub) {
		String rectype = (sub.getRecordType() != null) ? sub.getRecordType() : "";
		String recordName = null;
		
	    // The type check accepts both the core constant and its localized text.
	    if ("CUSTOM_DB_FIELD".equals(rectype) || LocalizedText.getLocalizedString("CUSTOM_DB_FIELD").equals(rectype))
	    	recordName = (sub.getCustomDBField() != null) ? sub.getCustomDBField() : "";
	    else if ("PLUGIN".equals(rectype) || LocalizedText.getLocalizedString("PLUGIN").equals(rectype))
	    	recordName = (sub.getPlugin() != null) ? sub.getPlugin() : "";

		String mapName = (sub.getMapName() != null) ? sub.getMapName() : "";
		String compVal = (sub.getCompareValue() != null) ? sub.getCompareValue() : "";
		String replVal = (sub.getReplacementValue() != null) ? sub.getReplacementValue() : "";
		String localizedMapName = "";
		// A failure in either lookup is swallowed. If the map name lookup throws, the field
		// segment stays empty and the type stays untranslated. If only the type lookup throws, the
		// type stays in the form stored on the substitution.
		try {
			localizedMapName = getLocalizedMapName(rectype, mapName);
			rectype = LocalizedText.getLocalizedString(rectype, LocaleContextHolder.getLocale(), false);
		} catch (Exception e) {
			; // no problem, no message desired here
		}

		String retVal = "[" + rectype + "]/[" + localizedMapName + "]" + 
                "   [" + LocalizedText.getLocalizedString("FRG_VALUE_") + compVal + "/" + LocalizedText.getLocalizedString("FRG_REPLACE_WITH_") + replVal + "]";
        // Only a non-empty record name switches the title to the three-segment form. For other
        // record types recordName stays null.
        if (recordName != null && !recordName.isEmpty()) {
        	retVal = "[" + rectype + "]/[" + recordName + "]/[" + localizedMapName + "]" + 
                    "   [" + LocalizedText.getLocalizedString("FRG_VALUE_") + compVal + "/" + LocalizedText.getLocalizedString("FRG_REPLACE_WITH_") + replVal + "]";        	
        }

		return retVal;		
	}
	
	 /**
	  * Rebuilds the tree from the template in the session. Each value of the substitute map is a
	  * list of Substitution objects, and each object becomes a top-level item whose data is that
	  * same object, so edits in the panel change the template's own substitutions. HashMap gives
	  * no guaranteed order for its values, so the groups appear in no fixed order, while order
	  * within each list is kept.
	  */
	 public void populateFieldLevelSubstitutionTree() {
	    fieldSubTree.removeAll();

	    OutboundTemplateMaintenance otMaint = (OutboundTemplateMaintenance)Session.getAttribute("SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE");
	    HashMap substitutions = otMaint.getSubstituteMap();

	    if (substitutions != null) {
	      for (Iterator it = substitutions.values().iterator(); it.hasNext(); ) {
	        ArrayList thisSubList = (ArrayList)it.next();

	        for (int i = 0; i < thisSubList.size(); i++) {
	          TreeItem item = new TreeItem(fieldSubTree, 0);
	          item.setText(getSubstitutionTitle((Substitution) thisSubList.get(i)));
	          item.setData(thisSubList.get(i));
	          item.setImage(ImageManager.imgGlobalSubstitution16);
	        }
	      }
	      
	      // getTopItem gives the first visible item, and selecting it lets the call below show it.
	      // When the map is null the tree stays empty and the call below disables the panel.
	      TreeItem root = fieldSubTree.getTopItem();
	      fieldSubTree.setSelection(new TreeItem[] { root });
	    }

	    setFieldLevelSubstitutionTreeItemSelection();
	  }	
	
	 
	 /**
	  * Loads the panel for the tree's current selection. With no selection, or an item without
	  * data, it clears the selected item, rebuilds an empty panel and disables it. Otherwise it
	  * enables the view form, records the item, rebuilds the panel and fills it from the
	  * substitution. The panel is rebuilt in both cases, so no widget state carries over from one
	  * substitution to the next.
	  */
	 public void setFieldLevelSubstitutionTreeItemSelection() {
	    // These items go onto the combo that exists before the rebuild. The new combo is refilled
	    // in populateFieldLevelSubstitutionProperties when it comes up empty.
	    cmbFldLevelRecordType.setItems(DataProvider.getRecordTypeComboValues("ALL", false, true));

	    TreeItem[] items = fieldSubTree.getSelection();

	    if (items.length == 0 || items[0].getData() == null) {
	      selectedFieldLevelSubstitutionTreeItem = null;
	      createFieldLevelSubstitutionPropsComposite();
	      // Disabling must follow the rebuild, because the new widgets are created with their own
	      // enabled states.
	      Utils.enableComposite(fieldLevelSubPropsViewForm, false);
	    } else {
	      // Enabling here does not override the new widgets' initial states.
	      // populateFieldLevelSubstitutionProperties enables the comparison editors when a field
	      // name applies.
	      Utils.enableComposite(fieldLevelSubPropsViewForm, true);
	      selectedFieldLevelSubstitutionTreeItem = items[0];
	      createFieldLevelSubstitutionPropsComposite();
	      populateFieldLevelSubstitutionProperties();
	    }
	  }
	 
	 /**
	  * Applies a new record type to the selected substitution. Everything that depends on the type
	  * is cleared first, both in the object (custom database fields, plugins, map name, both
	  * values, compare reset to EQUALS) and in the widgets, so a change of type never keeps a
	  * field name from the old type. The method then fills the record-name and field-name combos
	  * for the new type and stores the record's parent string.
	  */
	 public void setFieldLevelSubRecTypeSelection(String recType) {
	    // The current sash is cast to OutboundSash, and its inbound record model is consulted near
	    // the end of the method.
	    ClientSashForm currentSash = (ClientSashForm)Session.getAttribute("CURRENT_SASH");
	    OutboundSash outboundSash;
	    outboundSash = (OutboundSash)currentSash;

	    Substitution sub = (Substitution)selectedFieldLevelSubstitutionTreeItem.getData();

	    sub.setCustomDBField(null);
	    sub.setCustomDBField2(null);
	    
	    sub.setPlugin(null);
	    sub.setPlugin2(null);
	    
	    sub.setMapName(null);
	    sub.setCompare("EQUALS");
	    sub.setCompareValue(null);
	    sub.setReplacementValue(null);

	    cmbFldLevelRecordName.removeAll();
	    cmbFldLevelMapName.removeAll();
	    lblFldLevelOperator.setEnabled(false);
	    cmbFldLevelOperator.setText(LocalizedText.getLocalizedString("EQUALS"));
	    cmbFldLevelOperator.setEnabled(false);
	    btnNot.setEnabled(false);
	    lblFldLevelValueToReplace.setEnabled(false);
	    txtFldLevelValueToReplace.setText("");
	    txtFldLevelValueToReplace.setEnabled(false);
	    lblFldLevelReplacementValue.setEnabled(false);
	    txtFldLevelReplacementValue.setText("");
	    txtFldLevelReplacementValue.setEnabled(false);

	    // The check compares against the localized SELECT and EMPTY_COMBO texts. On a match the
	    // type is unset and both combos show only the empty entry.
	    if (recType.equals(LocalizedText.getLocalizedString("SELECT"))
	        || recType.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))) {
	    	sub.setRecordType(null);
	      
	    	cmbFldLevelRecordName.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
	    	cmbFldLevelRecordName.setText(cmbFldLevelRecordName.getItem(0));
	    	cmbFldLevelMapName.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
	    	cmbFldLevelMapName.setText(cmbFldLevelMapName.getItem(0));
	      
	    	selectedFieldLevelSubstitutionTreeItem.setText(sub.toString());
	      return;
	    }

	    // The record-name row is shown or hidden before the combos are filled.
	    recType = Utils.getCoreRecordType(recType);
	    sub.setRecordType(recType);
	    enableDisableFieldLevelSubRecordName(recType);

	    	// Session data has no list of names. The label asks for an item name, and the map
	    	// combo, emptied above, is left for typing.
	    	if (recType.equals("SESSION_DATA")) {
	    		lblFldLevelMapName.setText(LocalizedText.getLocalizedString("LBL_ENTER_ITEM_NAME"));
	    	} else if ("CUSTOM_DB_FIELD".equals(recType) || LocalizedText.getLocalizedString("CUSTOM_DB_FIELD").equals(recType)
	    			|| "PLUGIN".equals(recType) || LocalizedText.getLocalizedString("PLUGIN").equals(recType)){
	    		//create record name list
	    		List<String> recordNameList = null;
	    		if ("CUSTOM_DB_FIELD".equals(recType) || LocalizedText.getLocalizedString("CUSTOM_DB_FIELD").equals(recType))
	    			recordNameList = getCustomDBFieldNames();
	    		else if ("PLUGIN".equals(recType) || LocalizedText.getLocalizedString("PLUGIN").equals(recType))
	    			recordNameList = getPluginNames();
	    	    boolean populateMapName = true;
	    	    String selectedRecordName = null;
	    	    
	    		// SELECT is inserted as the first record name. When no name is stored, the first
	    		// item, which is that SELECT entry, is shown and passed to
	    		// setFieldLevelSubRecordNameSelection.
	    		if (recordNameList != null) {
	    			recordNameList.add(0, LocalizedText.getLocalizedString("SELECT"));
	    	    	cmbFldLevelRecordName.setItems(recordNameList.toArray(new String[0]));

	    	    	//reset values (if exists) or auto select first value and set values
	    	    	String recordName = null;
	    	    	if ("CUSTOM_DB_FIELD".equals(recType) || LocalizedText.getLocalizedString("CUSTOM_DB_FIELD").equals(recType))
	    	    		recordName = (sub.getCustomDBField() != null) ? sub.getCustomDBField() : "";
	    	    	else if ("PLUGIN".equals(recType) || LocalizedText.getLocalizedString("PLUGIN").equals(recType))
	    	    		recordName = (sub.getPlugin() != null) ? sub.getPlugin() : "";
	    	    	if (recordName != null && !recordName.isEmpty()) {
	    	    		cmbFldLevelRecordName.setText(recordName);
	    	    		setFieldLevelSubRecordNameSelection(recordName);
	    	    	} else if (cmbFldLevelRecordName != null && cmbFldLevelRecordName.getItemCount() > 0) {
	    	    		String firstRecordName = cmbFldLevelRecordName.getItem(0);
	    	    		cmbFldLevelRecordName.setText(firstRecordName);
	    	    		setFieldLevelSubRecordNameSelection(firstRecordName);
	    	    	} else {
	    	    		// reset record name combo values
	    	    		if (cmbFldLevelRecordName != null && !cmbFldLevelRecordName.isDisposed()) {
	    	    			cmbFldLevelRecordName.removeAll();
	    	    			cmbFldLevelRecordName.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
	    	    			cmbFldLevelRecordName.setText(cmbFldLevelRecordName.getItem(0));
	    	    		}
	    	    		// reset map name combo values
	    	    		if (cmbFldLevelRecordName != null && !cmbFldLevelRecordName.isDisposed()) {
	    	    			cmbFldLevelMapName.removeAll();
	    	    			cmbFldLevelMapName.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
	    	    			cmbFldLevelMapName.setText(cmbFldLevelMapName.getItem(0));
	    	    			selectedFieldLevelSubstitutionTreeItem.setText(sub.toString());
	    	    		}
	    	    		populateMapName = false;
	    	    	}
	    	    	// An empty combo text becomes null so that the map-name lookups get no filter.
	    	    	// The lookups themselves turn the SELECT or empty-entry text into a null
	    	    	// filter.
	    	    	selectedRecordName = cmbFldLevelRecordName.getText();
	    	    	if (selectedRecordName != null && selectedRecordName.isEmpty())
	    	    		selectedRecordName = null;	    	    	
	    		} else {
	    	    	// reset record name combo values
	    	    	if (cmbFldLevelRecordName != null && !cmbFldLevelRecordName.isDisposed()) {
	    	    		cmbFldLevelRecordName.removeAll();
	    	    		cmbFldLevelRecordName.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
	    	    		cmbFldLevelRecordName.setText(cmbFldLevelRecordName.getItem(0));
	    	    	}
		    		// reset map name combo values
		    		if (cmbFldLevelRecordName != null && !cmbFldLevelRecordName.isDisposed()) {
		    			cmbFldLevelMapName.removeAll();
		    			cmbFldLevelMapName.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
		    			cmbFldLevelMapName.setText(cmbFldLevelMapName.getItem(0));
		    			selectedFieldLevelSubstitutionTreeItem.setText(sub.toString());
		    		}
		    		populateMapName = false;
	    	    }

	    	    // The map list always starts with SELECT, followed by the names returned for the
	    	    // chosen record name.
	    	    if (populateMapName) {
		    		// create map name list
	    	    	List<String> recordMapNameList = Lists.newArrayList(LocalizedText.getLocalizedString("SELECT"));
		    		if ("CUSTOM_DB_FIELD".equals(recType) || LocalizedText.getLocalizedString("CUSTOM_DB_FIELD").equals(recType))
		    			recordMapNameList.addAll(getCustomDBFieldMapNames(selectedRecordName));
		    		else if ("PLUGIN".equals(recType) || LocalizedText.getLocalizedString("PLUGIN").equals(recType))
		    			recordMapNameList.addAll(getPluginMapNames(selectedRecordName));
		    		
	    	    	// set map name values (also auto select first value and set value if it is the only one)
	    	    	lblFldLevelMapName.setText(LocalizedText.getLocalizedString("LBL_FLD_NAME"));
	    	    	if (recordMapNameList != null)
	    	    		cmbFldLevelMapName.setItems(recordMapNameList.toArray(new String[0]));
	                String mapName = cmbFldLevelMapName.getItem(0);
	    	    	cmbFldLevelMapName.setText(mapName);
	                // The auto-apply rule: the first item is stored as the field name only when
	                // the list holds exactly one entry and that entry is not a placeholder.
	                if (cmbFldLevelMapName.getItemCount() ==1 && (!mapName.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) && !mapName.equals(LocalizedText.getLocalizedString("SELECT")))) {
	                    mapName = Utils.getCoreMapName(mapName, false);
	                    setFieldLevelSubMapNameSelection(mapName);
	                }
		    	}
	    	} else {
	    	    // set field name values (also auto select first value and set value if it is the only one)
	    	    lblFldLevelMapName.setText(LocalizedText.getLocalizedString("LBL_FLD_NAME"));
	    	    // Other types take their field names from OutboundController. If exactly one real
	    	    // name comes back, it is applied at once, which enables the operator and value
	    	    // editors.
	    	    cmbFldLevelMapName.setItems(OutboundController.getMapNameComboValues(recType, true));
	            String mapName = cmbFldLevelMapName.getItem(0);
	    	    cmbFldLevelMapName.setText(mapName);
	            if (cmbFldLevelMapName.getItemCount() ==1 && (!mapName.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) && !mapName.equals(LocalizedText.getLocalizedString("SELECT")))) {
	                mapName = Utils.getCoreMapName(mapName, false);
	                setFieldLevelSubMapNameSelection(mapName);
	            }
	    	}

        com.norsalor.bridgegate.Record record = null;
        // The record type combo's selection index is used as an index into the sash's inbound
        // record model. The record is kept only if its type matches, and any exception from the
        // lookup is ignored so that DataProvider is asked instead.
        int idx = cmbFldLevelRecordType.getSelectionIndex();
        if (idx != -1) {
            try {
                record = (com.norsalor.bridgegate.Record) outboundSash.inboundRecordModel.get(idx);
                if (!record.getRecordType().equals(recType))
                    record = null;
            } catch (Exception e) {
                ;
            }

        } 
        if (record == null)
        	record = DataProvider.getRecordByType(recType);
        // When a record is found, its parent string, with NONE as the argument, is stored on the
        // substitution. populateFieldLevelSubstitutionProperties reads it back to find the combo
        // entry.
        if (record != null)
        	sub.setParentString(record.getParentString("NONE"));

        
	    // Re-laying out picks up the record-name row being shown or hidden and the relabelled
	    // field label.
	    fieldLevelSubPropsViewForm.layout();
	    
	    // The title comes from Substitution.toString here, while setFieldLevelSubMapNameSelection
	    // uses getSubstitutionTitle.
	    selectedFieldLevelSubstitutionTreeItem.setText(sub.toString());
	  }
	 
	  /**
	   * Stores a field name and switches the comparison editors on. For a null or blank name it
	   * instead clears the map name, resets compare to EQUALS, clears both values and switches the
	   * editors off. The replace-entire-field check and the regex buttons are left alone in both
	   * cases. The title is rebuilt with getSubstitutionTitle, so it shows localized names.
	   */
	  public void setFieldLevelSubMapNameSelection(String mapName) {
		    Substitution sub = (Substitution)selectedFieldLevelSubstitutionTreeItem.getData();

		    // A name made only of spaces counts as blank and clears everything set after the field
		    // name.
		    if (mapName == null || mapName.trim().isEmpty()) {
		        sub.setMapName(null);
		        sub.setCompare("EQUALS");
		        sub.setCompareValue(null);
		        sub.setReplacementValue(null);

		        lblFldLevelOperator.setEnabled(false);
		        cmbFldLevelOperator.setText(LocalizedText.getLocalizedString("EQUALS"));
		        cmbFldLevelOperator.setEnabled(false);
		        btnNot.setEnabled(false);
		        lblFldLevelValueToReplace.setEnabled(false);
		        txtFldLevelValueToReplace.setText("");
		        txtFldLevelValueToReplace.setEnabled(false);
		        lblFldLevelReplacementValue.setEnabled(false);
		        txtFldLevelReplacementValue.setText("");
		        txtFldLevelReplacementValue.setEnabled(false);
		    } else {
		        sub.setMapName(mapName);
		        lblFldLevelOperator.setEnabled(true);
		        cmbFldLevelOperator.setEnabled(true);
		        btnNot.setEnabled(true);
		        lblFldLevelValueToReplace.setEnabled(true);
		        txtFldLevelValueToReplace.setEnabled(true);
		        lblFldLevelReplacementValue.setEnabled(true);
		        txtFldLevelReplacementValue.setEnabled(true);
		    }
		    selectedFieldLevelSubstitutionTreeItem.setText(getSubstitutionTitle(sub));
	  }
	 
	  /**
	   * Stores the record name in the field that matches the substitution's type, clearing the
	   * secondary field each time: the custom database field for CUSTOM_DB_FIELD and the plugin
	   * for PLUGIN. A null or blank name clears both fields of that type. Other types are left
	   * unchanged, and the tree item text is not refreshed.
	   */
	  public void setFieldLevelSubRecordNameSelection(String recordName) {
		  Substitution sub = (Substitution)selectedFieldLevelSubstitutionTreeItem.getData();
		    String rectype = (sub.getRecordType() != null) ? sub.getRecordType() : "";

		    if (recordName == null || recordName.trim().isEmpty()) {
		    	if ("CUSTOM_DB_FIELD".equals(rectype) || LocalizedText.getLocalizedString("CUSTOM_DB_FIELD").equals(rectype)) {
		    		sub.setCustomDBField(null);
		    		sub.setCustomDBField2(null);
		    	} else if ("PLUGIN".equals(rectype) || LocalizedText.getLocalizedString("PLUGIN").equals(rectype)) {
		    		sub.setPlugin(null);
		    		sub.setPlugin2(null);
		    	}
		    } else {
		    	if ("CUSTOM_DB_FIELD".equals(rectype) || LocalizedText.getLocalizedString("CUSTOM_DB_FIELD").equals(rectype)) {
		    		sub.setCustomDBField(recordName);
		    		sub.setCustomDBField2(null);
		    	} else if ("PLUGIN".equals(rectype) || LocalizedText.getLocalizedString("PLUGIN").equals(rectype)) {
		    		sub.setPlugin(recordName);
		    		sub.setPlugin2(null);
		    	}
		    }
	  }	 
	 
	  /**
	   * The stored value is the core compare name, not the localized combo text, and the item is
	   * retitled through Substitution.toString.
	   */
	  public void setFieldLevelSubComparatorSelection(String comparator) {
	    Substitution sub = (Substitution)selectedFieldLevelSubstitutionTreeItem.getData();

	    sub.setCompare(comparator);

	    selectedFieldLevelSubstitutionTreeItem.setText(sub.toString());
	  }
	 
	  /**
	   * Called when the compare-value text loses focus, so the value is stored as typed, with an
	   * empty field stored as an empty string rather than null.
	   */
	  public void setFieldLevelSubCompareValue(String value) {
	    Substitution sub = (Substitution)selectedFieldLevelSubstitutionTreeItem.getData();

	    sub.setCompareValue(value);

	    selectedFieldLevelSubstitutionTreeItem.setText(sub.toString());
	  }

	  /**
	   * Same pattern as the compare value: called on focus loss, stores the text as typed and
	   * retitles the item.
	   */
	  public void setFieldLevelSubReplaceValue(String replaceVal) {
	    Substitution sub = (Substitution)selectedFieldLevelSubstitutionTreeItem.getData();

	    sub.setReplacementValue(replaceVal);

	    selectedFieldLevelSubstitutionTreeItem.setText(sub.toString());
	  }
	 
	  /**
	   * Copies the selected substitution into the freshly built panel. It first records the item's
	   * position in the tree as the substitution's sequence order, so the tree position decides
	   * the stored order each time an item is shown. It then finds the record type entry, refills
	   * the record-name and field-name combos and selects the stored names. Finally it loads the
	   * operator, NOT, both values and the replace-entire-field flag.
	   */
	  private void populateFieldLevelSubstitutionProperties() {
	    Substitution sub = (Substitution)selectedFieldLevelSubstitutionTreeItem.getData();

	    sub.setSeqOrder(fieldSubTree.indexOf(selectedFieldLevelSubstitutionTreeItem));

	    if (cmbFldLevelRecordType.getItemCount() == 0)
	      cmbFldLevelRecordType.setItems(DataProvider.getRecordTypeComboValues("ALL", false, true));

	    String recType = (sub.getRecordType() != null) ? sub.getRecordType() : "";

	    // The type is localized here for matching against combo text.
	    // enableDisableFieldLevelSubRecordName accepts either form.
	    recType = Utils.getLocalizedRecordType(recType);
		enableDisableFieldLevelSubRecordName(recType);
	    // The combo entry is derived from the parent string and the type. A result of -1 means the
	    // stored type has no entry in the combo.
	    int selection = cmbFldLevelRecordType.indexOf(DataProvider.getRecordTypeForCombo(sub.getParentString(), recType));
	    // Falls back to the first entry. If it is the only entry and is not the empty placeholder,
	    // it is applied as a fresh type, which resets the substitution's field name and values.
	    // Otherwise the map combo just shows its first item, which on a new panel is the empty
	    // entry.
	    if (selection == -1) {
	      recType = cmbFldLevelRecordType.getItem(0);
	      cmbFldLevelRecordType.setText(recType);

	      if (cmbFldLevelRecordType.getItemCount() == 1) {
	        if (!recType.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))) {
	          recType = Utils.getCoreRecordType(recType);
	          setFieldLevelSubRecTypeSelection(recType);
	        }
	        else {
	          cmbFldLevelMapName.setText(cmbFldLevelMapName.getItem(0));
	        }

	      }
	      else
	        cmbFldLevelMapName.setText(cmbFldLevelMapName.getItem(0));
	    }
	    else
	    {
	      cmbFldLevelRecordType.setText(DataProvider.getRecordTypeForCombo(sub.getParentString(), recType));
	      recType = Utils.getCoreRecordType(recType);

		        if ("CUSTOM_DB_FIELD".equals(recType) || LocalizedText.getLocalizedString("CUSTOM_DB_FIELD").equals(recType)
		        		|| "PLUGIN".equals(recType) || LocalizedText.getLocalizedString("PLUGIN").equals(recType)){
		    		//create record name list
		    		List<String> recordNameList = null;
		    		if ("CUSTOM_DB_FIELD".equals(recType) || LocalizedText.getLocalizedString("CUSTOM_DB_FIELD").equals(recType))
		    			recordNameList = getCustomDBFieldNames();
		    		else if ("PLUGIN".equals(recType) || LocalizedText.getLocalizedString("PLUGIN").equals(recType))
		    			recordNameList = getPluginNames();
		    	    String selectedRecordName = null;
		    	    
		    		// As in setFieldLevelSubRecTypeSelection, SELECT is put first. The stored name
		    		// is restored if one is set; otherwise the first item is chosen and stored.
		    		if (recordNameList != null) {
		    			recordNameList.add(0, LocalizedText.getLocalizedString("SELECT"));
		    	    	cmbFldLevelRecordName.setItems(recordNameList.toArray(new String[0]));

		    	    	//reset values or auto select first value and set values
		    	    	String recordName = null; 
		    	    	if ("CUSTOM_DB_FIELD".equals(recType) || LocalizedText.getLocalizedString("CUSTOM_DB_FIELD").equals(recType))
		    	    		recordName = (sub.getCustomDBField() != null) ? sub.getCustomDBField() : "";
		    	    	else if ("PLUGIN".equals(recType) || LocalizedText.getLocalizedString("PLUGIN").equals(recType))
		    	    		recordName = (sub.getPlugin() != null) ? sub.getPlugin() : "";
		    	    	if (recordName != null && !recordName.isEmpty()) {
		    	    		cmbFldLevelRecordName.setText(recordName);
		    	    		setFieldLevelSubRecordNameSelection(recordName);
		    	    	} else {
		    	    		String firstRecordName = cmbFldLevelRecordName.getItem(0);
		    	    		cmbFldLevelRecordName.setText(firstRecordName);
		    	    		setFieldLevelSubRecordNameSelection(firstRecordName);
		    	    	}
		    	    	selectedRecordName = cmbFldLevelRecordName.getText();
		    	    	if (selectedRecordName != null && selectedRecordName.isEmpty())
		    	    		selectedRecordName = null;	    	    	
		    		} else {
		    			// reset combo values if any (no selection is set)
		    			cmbFldLevelRecordName.removeAll();
		    		}

		    		// create map name list
		    		List<String> recordMapNameList = Lists.newArrayList(LocalizedText.getLocalizedString("SELECT"));
		    		if ("CUSTOM_DB_FIELD".equals(recType) || LocalizedText.getLocalizedString("CUSTOM_DB_FIELD").equals(recType))
		    			recordMapNameList.addAll(getCustomDBFieldMapNames(selectedRecordName));
		    		else if ("PLUGIN".equals(recType) || LocalizedText.getLocalizedString("PLUGIN").equals(recType))
		    			recordMapNameList.addAll(getPluginMapNames(selectedRecordName));
		    		
		    		// set map name values (without auto select or text values set)		    		
		    		if (recordMapNameList != null) {
		    			cmbFldLevelMapName.setItems(recordMapNameList.toArray(new String[0]));
		    		} else
		    			cmbFldLevelMapName.removeAll();

		        } else {
		        	cmbFldLevelMapName.setItems(OutboundController.getMapNameComboValues(recType, true));
		        }
		    
		    	// A stored placeholder text is treated as no field name.
		    	String mapName = (sub.getMapName() != null) ? sub.getMapName() : "";
		    	if (mapName.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || mapName.equals(LocalizedText.getLocalizedString("SELECT"))) {
		    		mapName = "";
		    	}
		    	

		    	// getLocalizedMapName turns the stored name into the text the combo displays.
		    	String localizedMapName = getLocalizedMapName(recType, mapName);

		    	// For session data there is no name list. When a stored item name exists, the
		    	// combo's items are replaced by that name alone.
		    	if (Utils.getCoreRecordType(recType).equals("SESSION_DATA"))
		    	{
		    		if (localizedMapName.length() > 0) {
		    			cmbFldLevelMapName.removeAll();
		    			cmbFldLevelMapName.setItems(new String[] { localizedMapName });
		    		}
		    	} else if (cmbFldLevelMapName.indexOf(mapName) == -1) {
		    		if (cmbFldLevelMapName.indexOf(localizedMapName) == -1) {
		    			mapName = cmbFldLevelMapName.getItem(0);
		    			cmbFldLevelMapName.setText(mapName);
		    			if (cmbFldLevelMapName.getItemCount() == 1 && (!mapName.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) && !mapName.equals(LocalizedText.getLocalizedString("SELECT")))) {
		    				mapName = Utils.getCoreMapName(mapName, false);
		    				setFieldLevelSubMapNameSelection(mapName);
		    			}
		    		} else {
		    			cmbFldLevelMapName.setText(localizedMapName);
		    			setFieldLevelSubMapNameSelection(mapName);
		    		}
		    	} else {
		    		cmbFldLevelMapName.setText(mapName);
		    		setFieldLevelSubMapNameSelection(mapName);
		    	}
	    }

	    // A null compare leaves the object unchanged and only shows the first operator. Otherwise
	    // the localized operator is shown and the regex buttons follow it.
	    String operator = sub.getCompare();

	    if (operator == null) {
	      cmbFldLevelOperator.setText(cmbFldLevelOperator.getItem(0));
	    } else {
	      cmbFldLevelOperator.setText(LocalizedText.getLocalizedString(operator, LocaleContextHolder.getLocale(), false));
	      if (operator.equals("REGULAR_EXPRESSION")) {
	        btnRegExpression1.setEnabled(true);
	        btnRegExpression2.setEnabled(true);
	      } else {
			btnRegExpression1.setEnabled(false);
	        btnRegExpression2.setEnabled(false);
	      }
	    }

	    // These values load on every path, including the one where the record type fell back to
	    // the first combo entry.
	    btnNot.setSelection(sub.getCompareActionNot());
	    txtFldLevelValueToReplace.setText((sub.getCompareValue() != null) ? sub.getCompareValue() : "");
	    txtFldLevelReplacementValue.setText((sub.getReplacementValue() != null) ? sub.getReplacementValue() : "");
	    btnReplaceEntireField.setSelection(sub.isReplaceEntireField());
	  }	 
	 
	  /**
	   * Handles a chosen or typed record name. It stores the name, with placeholders turned into
	   * an empty string and so cleared, then reloads the field-name combo for that name. The
	   * lookup uses the raw combo text rather than the cleaned value and leaves placeholder
	   * handling to getCustomDBFieldMapNames and getPluginMapNames. Errors are caught here as well
	   * as in the calling listeners.
	   */
	  private void processFieldLevelSubRecordNameSelection() {
	      try {
	    	  	// Process record name value for selected record type
        		String recordName = cmbFldLevelRecordName.getText();
        		if (recordName.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || recordName.equals(LocalizedText.getLocalizedString("SELECT")))
        			recordName = "";
        		setFieldLevelSubRecordNameSelection(recordName);

        		//create map name list
	      		String recType = (cmbFldLevelRecordType.getText() != null) ? cmbFldLevelRecordType.getText() : "";
	      		// The record type is read back from its combo and converted to the core form,
	      		// because it decides which name list to query.
	      		recType = Utils.getCoreRecordType(recType);

	      		String selectedRecordName = cmbFldLevelRecordName.getText();
	      		if (selectedRecordName != null && selectedRecordName.isEmpty())
	      			selectedRecordName = null;
  	    		// For a type that is neither a custom database field nor a plugin, the list holds
  	    		// only the SELECT entry.
  	    		List<String> recordMapNameList = Lists.newArrayList(LocalizedText.getLocalizedString("SELECT"));
  	    		if ("CUSTOM_DB_FIELD".equals(recType) || LocalizedText.getLocalizedString("CUSTOM_DB_FIELD").equals(recType))
  	    			recordMapNameList.addAll(getCustomDBFieldMapNames(selectedRecordName));
  	    		else if ("PLUGIN".equals(recType) || LocalizedText.getLocalizedString("PLUGIN").equals(recType))
  	    			recordMapNameList.addAll(getPluginMapNames(selectedRecordName));

  	    		// set field name values (also auto select first value and set value)
  	    		lblFldLevelMapName.setText(LocalizedText.getLocalizedString("LBL_FLD_NAME"));
  	    		if (recordMapNameList != null)
  	    			cmbFldLevelMapName.setItems(recordMapNameList.toArray(new String[0]));
	      		
	      		// The first entry is shown. The auto-apply rule stores it only if it is the sole
	      		// entry and is not a placeholder.
	      		if (cmbFldLevelMapName != null && !cmbFldLevelMapName.isDisposed() && cmbFldLevelMapName.getItemCount() > 0) {
	      			String mapName = cmbFldLevelMapName.getItem(0);
	      			cmbFldLevelMapName.setText(mapName);
	      			if (cmbFldLevelMapName.getItemCount() == 1 && (!mapName.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) && !mapName.equals(LocalizedText.getLocalizedString("SELECT")))) {
	      				mapName = Utils.getCoreMapName(mapName, false);
	      				setFieldLevelSubMapNameSelection(mapName);
	      			}  
	      		} else if (cmbFldLevelRecordName != null && !cmbFldLevelRecordName.isDisposed()){
	      			cmbFldLevelMapName.removeAll();
	      			cmbFldLevelMapName.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
	      			cmbFldLevelMapName.setText(cmbFldLevelMapName.getItem(0));
	      			Substitution sub = (Substitution)selectedFieldLevelSubstitutionTreeItem.getData();
	      			selectedFieldLevelSubstitutionTreeItem.setText(sub.toString());
	      		}
    		} catch (Throwable t) {
    			@SuppressWarnings(value = { "unused" })
    			ExceptionScreen ignored = new ExceptionScreen(t);
    		}
	  }	 
	  
	  /**
	   * For custom database fields and plugins, shows and enables the record-name label and combo
	   * and relabels them. For every other type it hides and disables them. Both core and
	   * localized type names are accepted.
	   */
	  private void enableDisableFieldLevelSubRecordName(String recType) {
	    boolean showRecordName = false;

	    if ("CUSTOM_DB_FIELD".equals(recType) || LocalizedText.getLocalizedString("CUSTOM_DB_FIELD").equals(recType)) {
	    	showRecordName = true;
	    	lblFldLevelRecordName.setText(LocalizedText.getLocalizedString("LBL_CUSTOM_DB_FIELD"));
	    } else if ("PLUGIN".equals(recType) || LocalizedText.getLocalizedString("PLUGIN").equals(recType)) {
	    	showRecordName = true;
	    	lblFldLevelRecordName.setText(LocalizedText.getLocalizedString("LBL_PLUGIN_NAME"));
	    }

	    if (showRecordName) {
	    	lblFldLevelRecordName.setVisible(true);
	    	lblFldLevelRecordName.setEnabled(true);
	    	cmbFldLevelRecordName.setVisible(true);
	    	cmbFldLevelRecordName.setEnabled(true);
	    } else {
	    	lblFldLevelRecordName.setVisible(false);
	    	lblFldLevelRecordName.setEnabled(false);
	    	cmbFldLevelRecordName.setVisible(false);
	    	cmbFldLevelRecordName.setEnabled(false);
	    }
	  }

	  /**
	   * Asks DataProvider for custom database field entries with useMapName true and no filter.
	   * The result fills the record-name combo.
	   */
	  List<String> getCustomDBFieldNames() {
		    String coreRecType = "CUSTOM_DB_FIELD";
		    String fieldFilter = null;
		    boolean useMapName = true;
	  		return DataProvider.getMapNamesForRecordType(coreRecType, useMapName, fieldFilter);
	  }
	  /**
	   * Field names for the chosen custom database field: useMapName is false and the record name
	   * is the filter. A null selection, or the SELECT or empty-entry text, means no filter.
	   */
	  List<String> getCustomDBFieldMapNames(String selectedName) {
		    String coreRecType = "CUSTOM_DB_FIELD";
		    String fieldFilter = selectedName;
		    boolean useMapName = false;
		    if (selectedName != null && (selectedName.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || selectedName.equals(LocalizedText.getLocalizedString("SELECT"))))
		    	fieldFilter = null;
	  		return DataProvider.getMapNamesForRecordType(coreRecType, useMapName, fieldFilter);
	  }
	  /**
	   * Plugin counterpart of getCustomDBFieldNames, with the same arguments except the record
	   * type.
	   */
	  List<String> getPluginNames() {
		    String coreRecType = "PLUGIN";
		    String fieldFilter = null;
		    boolean useMapName = true;
	  		return DataProvider.getMapNamesForRecordType(coreRecType, useMapName, fieldFilter);
	  }
	  /**
	   * Plugin counterpart of getCustomDBFieldMapNames. The plugin name filters the result, and
	   * placeholders mean no filter.
	   */
	  List<String> getPluginMapNames(String selectedName) {
		    String coreRecType = "PLUGIN";
		    String fieldFilter = selectedName;
		    boolean useMapName = false;
		    if (selectedName != null && (selectedName.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || selectedName.equals(LocalizedText.getLocalizedString("SELECT"))))
		    	fieldFilter = null;
	  		return DataProvider.getMapNamesForRecordType(coreRecType, useMapName, fieldFilter);
	  }
}
