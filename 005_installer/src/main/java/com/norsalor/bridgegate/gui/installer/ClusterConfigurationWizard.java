/*
 * Builds the server and cluster settings page and binds every input to the shared props map, which
 * is passed on to whichever wizard follows. The InstallerWizard constructor calls createContents
 * to build the widgets, then this constructor links each one to a key: existing values win, absent
 * keys get a default written back, and later edits update the map. The cluster fields are shown
 * only when the cluster type combo is past its first item. Next picks the following wizard from
 * the INSTALL_* flags, and Back reopens ServerInstallationWizard with the same map, so entered
 * values reappear on return.
 */
package com.norsalor.bridgegate.gui.installer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 *         <p>
 *         This class represents the server and cluster configuration wizard page.
 *         It collects the settings from the user into the shared properties
 *         and passes control to the next installation wizard.
 */
public class ClusterConfigurationWizard extends InstallerWizard {

    /**
     * Shared with the previous and next wizards; this page reads its defaults from it and writes
     * every edit into it.
     */
    private Map<String,String> props;
    private Text txtIPAddress;
    private Text txtAlias,txtMaxMemory,txtMaxConcurrent;
    private Combo cmbClusterSelection;
    private Text  txtInnoDBBufferPoolSize;
    private Text txtClusterGroup;
    private Text txtClusterPassword;
    private Text weight;
    private Combo cmbFailover;
    private Composite clusterComposite;
    private List nwInterfaceList;

  /**
   * Starts this page on its own with an empty map, after putting the display and resource path
   * into the session and loading images, which the widget builders read.
   */
  public static void main(String[] args){
    Display display = new Display();
    ServerWizardSession.setAttribute("DISPLAY", display);
    ServerWizardSession.setAttribute("RESOURCE_PATH", "en");

    ServerWizardSession.initImages();

    new ClusterConfigurationWizard(new HashMap<>());
  }



  public ClusterConfigurationWizard(Map<String, String> props){
    this.props = props;
    // linkToProperties uses the widget fields, so it needs them created; they are built by
    // createContents, which the InstallerWizard constructor calls.
    linkToProperties();

    open();
  }

  private void linkTextToProperty(Text textWidget, String propertyName, String defaultValue) {
    // Setting the text before adding the listener means only later user edits are written back;
    // the value itself is already in props through getPropertyValue. Text.setText rejects null,
    // hence the empty-string fallback.
    String value = getPropertyValue(propertyName, defaultValue);
    textWidget.setText((value != null) ? value : "");
    textWidget.addModifyListener(event -> {
      String value1 = textWidget.getText();
      props.put(propertyName, value1);
    });
  }

  String getPropertyValue(String propertyName, String defaultValue) {
    // Writes the default into props when the key is absent, so after linking every key exists even
    // if the user never touches the field. A key that is present with a null value returns null,
    // not the default.
    if (!props.containsKey(propertyName)) {
      props.put(propertyName, defaultValue);
    }
    String value = props.get(propertyName);
    return value;
  }

  private void linkToProperties() {
    linkTextToProperty(txtIPAddress, "IP_ADDRESS", getIPAddress());
    linkTextToProperty(txtAlias, "SYSTEM_ALIAS", getHostName());
    linkTextToProperty(txtMaxMemory, "MAX_MEMORY", "2048");
    linkTextToProperty(txtMaxConcurrent, "MAX_CONCURRENT", "5000");
    linkTextToProperty(txtInnoDBBufferPoolSize, "INNODB_BUFFER_POOL_SIZE", "1G");

    linkTextToProperty(txtClusterGroup, "CLUSTER_GROUP", "bridgegate");
    linkTextToProperty(txtClusterPassword, "CLUSTER_PASSWORD", "<cluster-password>");
    linkTextToProperty(weight, "WEIGHT", "1.0");
    // Overwrites any earlier value with the list's current selection, which is the first interface
    // selected in createClusterComposite, or an empty string if the list has no entries.
    props.put("CLUSTER_NETWORK_INTERFACE", join(nwInterfaceList.getSelection()));


    cmbFailover.setItems(new String[] {"Active", "Failover"});
    cmbFailover.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // Stores the item upper-cased, so the map holds ACTIVE or FAILOVER, matching the form of
        // the default below.
        props.put("FAILOVER", cmbFailover.getText().toUpperCase());
      }
    });
    String failoverDefault = getPropertyValue("FAILOVER", "ACTIVE");
    // select does not fire the Selection listener, so props keeps the value getPropertyValue
    // placed there; an unmatched stored value still selects item 0.
    cmbFailover.select(findIgnoreCase(cmbFailover.getItems(), failoverDefault));


    cmbClusterSelection.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event ev) {
        int index = cmbClusterSelection.getSelectionIndex();
        // Index 0 is Standalone, and any later item shows the cluster fields. The text is stored
        // as shown, for example Clustered, not upper-cased.
        clusterComposite.setVisible(index > 0);
        props.put("CLUSTER_TYPE", cmbClusterSelection.getText());
      }
    });
    String clusterDefault = getPropertyValue("CLUSTER_TYPE", "STANDALONE");
    cmbClusterSelection.select(findIgnoreCase(cmbClusterSelection.getItems(), clusterDefault));
    // Needed because select above raises no event, so the listener has not yet set visibility for
    // the restored type.
    clusterComposite.setVisible(cmbClusterSelection.getSelectionIndex() > 0);


  }

  /**
   * Case-insensitive linear search; for items Standalone and Clustered with target CLUSTERED it
   * returns 1, and it returns 0 when nothing matches, so an unknown value falls back to the first
   * item.
   */
  private int findIgnoreCase(String[] items, String target) {
    for (int i=0;i<items.length;i++) {
      if (target.equalsIgnoreCase(items[i])) {
        return i;
      }
    }
    return 0;
  }


  /**
   * Creates the navigation buttons
   */
  void createNavigationButtons(){
    super.createNavigationButtons();
    // Enter activates Next, and Finish is disabled on this page.
    this.shell.setDefaultButton(btnNext);
    btnFinish.setEnabled(false);

  }

  /**
   *  Creates the main body controls
   */
  @Override
  void createContents(Composite config) {
    // One column: the description block above the settings block, both stretching to fill the
    // page.
    config.setLayout(new GridLayout(1, false));

    Composite descriptionComposite = new Composite(config, SWT.NONE);
    descriptionComposite.setBackground(ServerWizardSession.getWhite());
    descriptionComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    createDescription(descriptionComposite);

    Composite settingsComposite = new Composite(config, SWT.NONE);
    settingsComposite.setBackground(ServerWizardSession.getWhite());
    settingsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    createSettings(settingsComposite);
    
  }

    private Label createLabel(Composite parent, String label) {
        Label l = new Label(parent, SWT.NONE);
        l.setBackground(ServerWizardSession.getWhite());
        l.setText(InstallerLocalizedText.getLocalizedString(label));
        l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
        return l;
    }

  /**
   * Only creates and lays out the field; its value and binding are supplied afterwards by
   * linkTextToProperty.
   */
  private Text createText(Composite parent, String propertyName, String defaultValue) {
    Text t = new Text(parent, SWT.BORDER);
    t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    return t;
  }


    private Combo createCombo(Composite parent, String[] options) {
        Combo combo = new Combo(parent, SWT.READ_ONLY);
        combo.setItems(options);
        return combo;
    }

    private void createSettings(Composite config){
      // Two columns, so each label and its field form one row.
      config.setLayout(new GridLayout(2, false));

      createLabel(config, "LBL_IP_ADDRESS");
      txtIPAddress = createText(config, "HOST_ALIAS", getIPAddress());

      createLabel(config, "LBL_SERVER_NAME");
      txtAlias = createText(config, "HOST_ALIAS", getHostName());

      createLabel(config, "LBL_MAX_MEMORY");
      txtMaxMemory = createText(config, "MAX_MEMORY", "2048");

      createLabel(config, "LBL_MAX_CONCURRENT");
      txtMaxConcurrent = createText(config, "MAX_CONCURRENT", "5000");


      // The buffer pool label is a row of text plus a help icon, both with the same tooltip,
      // filling the label column for this row.
      Composite composite = new Composite(config, SWT.NONE);
      composite.setLayout(new RowLayout(SWT.HORIZONTAL));
      Label textLabel = new Label(composite, SWT.NONE);
      textLabel.setText(InstallerLocalizedText.getLocalizedString("LBL_INNODB_BUFFER_POOL_SIZE"));
      textLabel.setToolTipText(InstallerLocalizedText.getLocalizedString("INNODB_BUFFER_POOL_SIZE_HELP"));
      textLabel.setBackground(ServerWizardSession.getWhite());

      Label imageLabel = new Label(composite, SWT.NONE);
      imageLabel.setImage(ServerWizardSession.imgHelp);
      imageLabel.setToolTipText(InstallerLocalizedText.getLocalizedString("INNODB_BUFFER_POOL_SIZE_HELP"));
      imageLabel.setBackground(ServerWizardSession.getWhite());
      composite.setBackground(ServerWizardSession.getWhite());

      txtInnoDBBufferPoolSize = createText(config, "INNODB_BUFFER_POOL_SIZE", "1G");


      createLabel(config, "LBL_CLUSTER_TYPE");
      cmbClusterSelection = createCombo(config, new String[] {"Standalone", "Clustered"});

      // The cluster block spans both columns and starts hidden; linkToProperties later sets its
      // visibility from the stored cluster type.
      Composite clusterComposite = createClusterComposite(config);
      clusterComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, true, true, 2, 1));
      clusterComposite.setBackground(ServerWizardSession.getWhite());
      clusterComposite.setVisible(false);
    }

  private String getHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      // Used as the alias default when the local host name cannot be resolved.
      return "BridgeGate1";
    }
  }

  private String getIPAddress() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      // Loopback default used when the local address cannot be resolved.
      return "127.0.0.1";
    }
  }

  /**
   * Creates the cluster settings and the network interface selection.
   */
  Composite createClusterComposite(Composite config){

    // Assigns the field as well as returning it, so linkToProperties and the cluster type listener
    // toggle this same composite.
    clusterComposite = new Composite(config,SWT.NONE);
    Composite clusterFieldsComposite = new Composite(clusterComposite,SWT.NONE);
    Composite interfaceComposite = new Composite(clusterComposite,SWT.NONE);
    clusterComposite.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
    clusterFieldsComposite.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
    interfaceComposite.setBackground(display.getSystemColor(SWT.COLOR_WHITE));

    // The outer grid places the cluster fields on the left and the interface list on the right.
    GridLayout outerLayout = new GridLayout(2,false);
    outerLayout.marginLeft = 10;
    clusterComposite.setLayout(outerLayout);

    GridLayout fieldsLayout = new GridLayout(2,false);
    clusterFieldsComposite.setLayout(fieldsLayout);

    interfaceComposite.setLayout(new FormLayout());


    createLabel(clusterFieldsComposite, "LBL_CLUSTER_GROUP");
    txtClusterGroup = createText(clusterFieldsComposite, "CLUSTER_GROUP", "bridgegate");

    createLabel(clusterFieldsComposite, "LBL_CLUSTER_PASSWORD");
    txtClusterPassword = createText(clusterFieldsComposite, "CLUSTER_PASSWORD", "<cluster-password>");
    // Masks the password as it is typed; the value written to props is still the plain text.
    txtClusterPassword.setEchoChar('*');

    createLabel(clusterFieldsComposite, "LBL_WEIGHT");
    weight = createText(clusterFieldsComposite, "WEIGHT", "1.0");

    createLabel(clusterFieldsComposite, "LBL_FAILOVER");
    // Items for this combo are added in linkToProperties, not here.
    cmbFailover = new Combo(clusterFieldsComposite, SWT.READ_ONLY);

    Label lblNwInterFacelblFieldType = new Label(interfaceComposite, SWT.NONE);
    lblNwInterFacelblFieldType.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
    lblNwInterFacelblFieldType.setText(InstallerLocalizedText.getLocalizedString("LBL_NETWORK_INTERFACES"));

    nwInterfaceList = new List(interfaceComposite, SWT.BORDER | SWT.V_SCROLL);
    java.util.List<InetAddress> interfaces = Utils.getNetworkInterfaces();
    // Only IPv4 addresses are listed, each converted by Utils.convertInterfaceToWildcard before it
    // is displayed.
    interfaces.stream().filter(
      iface -> (iface instanceof Inet4Address)
    ).forEach(
      iface -> nwInterfaceList.add(Utils.convertInterfaceToWildcard(iface))
    );
    // Preselects the first entry so CLUSTER_NETWORK_INTERFACE has a value without user action;
    // with no entries, SWT ignores the out-of-range index.
    nwInterfaceList.select(0);
    nwInterfaceList.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
        String[] selection = nwInterfaceList.getSelection();
        // Without SWT.MULTI the list allows one selection, so the joined value holds a single
        // entry.
        props.put("CLUSTER_NETWORK_INTERFACE", join(selection));
      }
    });

    FormData data = new FormData();
    data.top = new FormAttachment(0, 10);
    data.left = new FormAttachment(0, 0);
    lblNwInterFacelblFieldType.setLayoutData(data);
    data = new FormData();
    data.top = new FormAttachment(lblNwInterFacelblFieldType, 10);
    data.left = new FormAttachment(0, 0);
    data.right = new FormAttachment(100,-10);
    data.height = 50;
    nwInterfaceList.setLayoutData(data);
    return clusterComposite;
  }

  /**
   * Comma-joins without a trailing separator: {"a","b"} gives a,b and an empty array gives an
   * empty string.
   */
  private String join(String[] selection) {
    StringBuilder selectedVal = new StringBuilder();
    for(String aSelection: selection) {
      if (selectedVal.length() > 0) {selectedVal.append(",");}
      selectedVal.append(aSelection);
    }
    return selectedVal.toString();
  }


 

  /**
   * Creates the title and description labels
   */
  void createDescription(Composite config){
	  FormLayout form = new FormLayout();
	  config.setLayout(form);
	  
	  Label lblMessage = new Label(config, SWT.CENTER);    
	  lblMessage.setFont(ServerWizardSession.getDialogTitleFont());
	  lblMessage.setBackground(ServerWizardSession.getWhite());
	  lblMessage.setText(InstallerLocalizedText.getLocalizedString("LBL_BRIDGEGATE_CONFIG"));

	  Label lblMessage2 = new Label(config, SWT.LEFT | SWT.WRAP);
	  lblMessage2.setBackground(ServerWizardSession.getWhite());
	  lblMessage2.setText(InstallerLocalizedText.getLocalizedString("LBL_CLUSTER_INFORMATION"));
	  
	  
	  FormData data = null;
	  

	  FormAttachment leftMargin = new FormAttachment(0, 0);	       
	  // Keeps the wrapped text 50 pixels clear of the right edge.
	  FormAttachment rightMargin = new FormAttachment(100, -50); 

      
      data = new FormData();
      data.top = new FormAttachment(0, 0);
      data.left = leftMargin;
      lblMessage.setLayoutData(data);
      
    

      data = new FormData();
      data.top = new FormAttachment(lblMessage, 3);
      data.left = leftMargin;
      data.right = rightMargin;
      // The fixed 38-pixel height leaves room for wrapped lines of the information text, placed 3
      // pixels under the title.
      data.height = 38;
      lblMessage2.setLayoutData(data);
  }// createDescription 
  

  /**
   *  The "Finish" button is disabled on this page
   */
  void onFinish() {
	  System.out.println("Finish pushed, but should have been disabled");
  }
  
  void onNext(){
      // Flags are checked in this order and only the exact string TRUE counts; the first match
      // disposes this page and opens the next wizard with the same map. With no flag set, nothing
      // happens and the page stays open.
      if ("TRUE".equals(props.get("INSTALL_SERVER"))) {
          shell.dispose();
          new ServerWizard3(props);
      } else if ("TRUE".equals(props.get("INSTALL_FTP_SERVER"))) {
          shell.dispose();
          new FTPServerInstallationWizard (props);
      } else if ("TRUE".equals(props.get("INSTALL_SSH"))) {
          shell.dispose();
          new SSHServerInstallationWizard(props);
      } else if ("TRUE".equals(props.get("INSTALL_AS2"))) {
          shell.dispose();
          new AS2InstallationWizard(props);
      }
  }

  
   /**
   *  Creates & opens a new ServerInstallationWizard dialog
   */
  void onBack(){	  
	  // The new page gets the same props, so values entered here survive going back and forth.
	  shell.dispose();
      new ServerInstallationWizard(this.props);
  }

}
