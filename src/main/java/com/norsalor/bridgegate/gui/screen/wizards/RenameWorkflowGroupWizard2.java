package com.norsalor.bridgegate.gui.screen.wizards;

import java.util.HashMap;

import org.eclipse.swt.widgets.Tree;

/**
 * The last step of renaming a workflow group after the files depending on it were rewritten:
 * tells that the group was renamed and lists those files ("AFFECTED_TEMPLATES"). Finish reads the
 * workflow navigator again. The constructor returns when the wizard is closed.
 */
public class RenameWorkflowGroupWizard2 extends RenameWorkflowWizard2
{
	public RenameWorkflowGroupWizard2(Tree tree, HashMap _props)
	{
		super(tree, _props, true);
	}
}
