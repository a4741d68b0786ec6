/*
 * Builds the record-editing panel for a JSON outbound loop inside a scrolled area. The panel has a
 * description field, a read-only inbound record type combo, an empty-record-action combo, four
 * suppression checkboxes and a view form for loop-type mapping. Each control takes its starting
 * state from the inherited loop object, writes changes straight back to it, and marks
 * selectedTreeItem dirty through OutboundController. The name-and-braces checkbox decides whether
 * the name-only and braces checkboxes are enabled and checked. Widgets must be created before
 * layout, because each control is positioned against the one above it.
 */
package com.norsalor.bridgegate.gui.screen.outbound;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Ordering;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.gui.widgets.BridgeGateComposite;
import com.norsalor.bridgegate.gui.widgets.LocalizedCombo;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class JSONLoopScreen extends LoopScreen {

    /**
     * Overrides the base hook so that the scroller is filled with the JSON-specific composite.
     */
    @Override
    protected Composite generateRecordComposite(ScrolledComposite scroller) {
        return new JSONLoopComposite(scroller);
    }

    private class JSONLoopComposite extends BridgeGateComposite {

        /**
         * Holds the empty-record-action combo built by createEmptyRecordActionCombo.
         */
        private Combo cmb;
        private Button btnSuppressArray;
        private Button btnSuppressArrayNameAndBraces;
        private Button btnSuppressArrayNameOnly;
        private Button btnSuppressBraces;

        public JSONLoopComposite(Composite parent) {
            super(parent, SWT.NONE);
            // The order matters: layoutWidgets anchors controls created here and would see null
            // fields if it ran first.
            createWidgets();
            layoutWidgets();
        }

        public void createWidgets() {
            txtDescription = createText("");
            // The description is saved only when the field loses focus, not on every keystroke.
            txtDescription.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent event) {
                    saveDescriptionSelection();
                }
            });

            cmbInboundRecordType = new LocalizedCombo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
            // This fixed entry goes in before populateInboundRecordTypeCombo runs near the end of
            // this method.
            cmbInboundRecordType.add("RECORD_LOOP_CONTROL");

            cmb = createEmptyRecordActionCombo();
            btnSuppressArray = createSuppressArrayCheckbox();
            btnSuppressArrayNameAndBraces = createSuppressArrayNameAndBracesCheckbox();
            btnSuppressArrayNameOnly = createSuppressArrayNameOnlyCheckbox();
            btnSuppressBraces = createSuppressBracesCheckbox();
            // This runs with init true, once all four checkboxes exist, so unchecked dependent
            // boxes take the loop's stored values instead of being cleared.
            enableDisableSuppressArrayNameOnlyAndSuppressBracesCheckboxes(true);

            loopTypeViewForm = new ViewForm(this, SWT.NONE);
            loopTypeViewForm.setData("LOOPOVERCNSTNT");

            // The view form is created first because the mapping cache is built against it.
            mappingCache = buildMappingCache(loopTypeViewForm);

            loadDescriptionSelection();
            populateInboundRecordTypeCombo();

            Utils.changeStyles(txtDescription);
            Utils.changeStyles(cmbInboundRecordType);
            Utils.changeStyles(btnSuppressArray);
            Utils.changeStyles(btnSuppressArrayNameAndBraces);
            Utils.changeStyles(btnSuppressArrayNameOnly);
            Utils.changeStyles(btnSuppressBraces);
        }

        public void layoutWidgets() {
            // Each set*Position call takes the control placed before it as its anchor, so the call
            // order fixes the vertical stacking, and this.layout() applies it.
            setLabelPosition(createLabel("LBL_DESC"), null);
            setTextPosition(txtDescription, null, false);
            setLabelPosition(createLabel("LBL_LOOP_REC_OPTIONAL"), txtDescription);
            setComboPosition(cmbInboundRecordType, txtDescription);
            setLabelPosition(createLabel("LBL_EMPTY_RECORD_ACTION"), cmbInboundRecordType);
            setComboPosition(cmb, cmbInboundRecordType);
            setCheckboxPosition(btnSuppressArray, cmb);
            setCheckboxPosition(btnSuppressArrayNameAndBraces, btnSuppressArray);
            setCheckboxPosition(btnSuppressArrayNameOnly, btnSuppressArrayNameAndBraces);
            setCheckboxPosition(btnSuppressBraces, btnSuppressArrayNameOnly);
            setViewFormPosition(loopTypeViewForm, btnSuppressBraces);
            this.layout();
        }

        /**
         * Empty record action combo
         * @return Combo cmbEmptyAction
         */
        private Combo createEmptyRecordActionCombo() {
            // Maps each localized label to its action, so the combo text can be turned back into
            // an action and inverse() turns the loop's current action into the label to preselect.
            BiMap<String, Loop.EmptyLoopAction> actionMap = HashBiMap.create();

            for (Loop.EmptyLoopAction action : Loop.EmptyLoopAction.values()) {
                String option = "EMPTY_RECORD_" + action.name();
                actionMap.put(LocalizedText.getLocalizedString(option), action);
            }

            // Labels are sorted by their localized text, so the listed order follows the locale,
            // not the enum declaration order.
            List<String> emptyRecordOptions = Ordering.natural().sortedCopy(actionMap.keySet());

            final Combo cmbEmptyAction = createCombo(emptyRecordOptions,
                    Some.of(actionMap.inverse().get(loop.getEmptyLoopAction())));
            cmbEmptyAction.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    String selection = cmbEmptyAction.getText();
                    // If the text matches no label, for example an empty selection, the lookup
                    // gives null and the action falls back to EMPTY.
                    loop.setEmptyLoopAction(Option.of(actionMap.get(selection)).getOrElse(Loop.EmptyLoopAction.EMPTY));
                    OutboundController.setDirty(selectedTreeItem);
                }
            });

            return cmbEmptyAction;
        }

        private Button createSuppressArrayCheckbox() {
            // Changes write through to the loop at once; nothing is buffered until a save.
            final Button btnSuppressArray = createCheckbox(LocalizedText.getLocalizedString("LBL_SUPPRESS_ARRAY"), loop.isSuppressArray());
            btnSuppressArray.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    loop.setSuppressArray(btnSuppressArray.getSelection());
                    OutboundController.setDirty(selectedTreeItem);
                }
            });

            return btnSuppressArray;
        }

        private Button createSuppressArrayNameAndBracesCheckbox() {
            final Button btnSuppressArrayNameAndBraces = createCheckbox(LocalizedText.getLocalizedString("LBL_SUPPRESS_ARRAY_NAME_AND_BRACES"), loop.isSuppressArrayNameAndBraces());
            btnSuppressArrayNameAndBraces.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // Store the new state first, because the refresh below reads this button's
                    // selection.
                    loop.setSuppressArrayNameAndBraces(btnSuppressArrayNameAndBraces.getSelection());

                    // With init false, both dependent boxes show checked and disabled when this
                    // box is checked, or cleared and enabled when it is unchecked. The two model
                    // flags are then forced to false in both cases, so a stored name-only or
                    // braces choice does not survive a toggle.
                    enableDisableSuppressArrayNameOnlyAndSuppressBracesCheckboxes(false);
                    loop.setSuppressArrayNameOnly(false);
                    loop.setSuppressBraces(false);
                    OutboundController.setDirty(selectedTreeItem);
                }
            });

            return btnSuppressArrayNameAndBraces;
        }

        private void enableDisableSuppressArrayNameOnlyAndSuppressBracesCheckboxes(boolean init) {
            // Returns early while the controlling checkbox has not yet been created or has been
            // disposed; each dependent button is also null-checked because they are created in
            // sequence.
            if (btnSuppressArrayNameAndBraces == null || btnSuppressArrayNameAndBraces.isDisposed()) {
                return;
            }

            // While name-and-braces is checked, the dependent boxes are locked on, showing that
            // the combined option covers both.
            if (btnSuppressArrayNameAndBraces.getSelection()) {
                if (btnSuppressArrayNameOnly != null && !btnSuppressArrayNameOnly.isDisposed()) {
                    btnSuppressArrayNameOnly.setEnabled(false);
                    btnSuppressArrayNameOnly.setSelection(true);
                }

                if (btnSuppressBraces != null && !btnSuppressBraces.isDisposed()) {
                    btnSuppressBraces.setEnabled(false);
                    btnSuppressBraces.setSelection(true);
                }
            } else {
                // The dependent boxes become editable again. Their check comes from the loop only
                // when init is true and the stored flag is true. For example, with init true and a
                // stored true the box is checked, while with init false it is always cleared.
                if (btnSuppressArrayNameOnly != null && !btnSuppressArrayNameOnly.isDisposed()) {
                    btnSuppressArrayNameOnly.setEnabled(true);
                    // handle init or false
                    btnSuppressArrayNameOnly.setSelection(init && loop.isSuppressArrayNameOnly() ? loop.isSuppressArrayNameOnly() : false);
                }

                if (btnSuppressBraces != null && !btnSuppressBraces.isDisposed()) {
                    btnSuppressBraces.setEnabled(true);
                    // handle init or false
                    btnSuppressBraces.setSelection(init && loop.isSuppressBraces() ? loop.isSuppressBraces() : false);
                }
            }
        }

        private Button createSuppressArrayNameOnlyCheckbox() {
            // The starting check comes from the loop, but the refresh called at the end of
            // createWidgets may override it.
            final Button btnSuppressArrayNameOnly = createCheckbox(LocalizedText.getLocalizedString("LBL_SUPPRESS_ARRAY_NAME_ONLY"), loop.isSuppressArrayNameOnly());
            btnSuppressArrayNameOnly.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    loop.setSuppressArrayNameOnly(btnSuppressArrayNameOnly.getSelection());
                    OutboundController.setDirty(selectedTreeItem);
                }
            });

            return btnSuppressArrayNameOnly;
        }

        private Button createSuppressBracesCheckbox() {
            // Like the name-only box, this one starts from the loop's flag and is then subject to
            // that same refresh.
            final Button btnSuppressBraces = createCheckbox(LocalizedText.getLocalizedString("LBL_SUPPRESS_BRACES"), loop.isSuppressBraces());
            btnSuppressBraces.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    loop.setSuppressBraces(btnSuppressBraces.getSelection());
                    OutboundController.setDirty(selectedTreeItem);
                }
            });

            return btnSuppressBraces;
        }

    }

    /**
     * Loading is logged here, after the base constructor has run, so the message follows the base
     * screen's setup.
     */
    public JSONLoopScreen(SashForm centerSash) {
        super(centerSash);
        Log.info(this.getClass(), "<JSONLoopScreen> Loading...");

    }

}
