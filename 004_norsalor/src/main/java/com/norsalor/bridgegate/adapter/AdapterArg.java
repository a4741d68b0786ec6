/*
 * Describes one input field of a configuration form and works out its state from a map of stored
 * properties. Constructors set the field's type, label and id, plus lists of property keys,
 * compare values, select options or table columns. isChecked, isSelected and getInputValue read a
 * property map to decide whether a checkbox is checked, whether an option is selected, or what
 * text a field shows; getChecked and getSelected turn those answers into HTML attributes.
 * isSelected keeps a selectionFound flag between calls, so the order in which options are asked
 * about matters. RuntimeArg fetches account or trading-partner name lists from the persistence
 * layer.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The container class which describes an input field.
 *
 */
public class AdapterArg
		implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	/**
	 * Used as a fallback: getInputValue shows it when no property is found, and isChecked and
	 * isSelected compare it with "TRUE" or with the option value.
	 */
	protected String defaultValue				= null;
	protected String html 	   					= null;	
	protected String idName    					= null;
	protected String label						= null;
	/**
	 * Option labels for a select field, filled by the array and OptionArg constructors or shared
	 * by reference through the List constructor.
	 */
	protected List<String> selectionList	   	= new ArrayList<>();
	protected String type	   					= null;
	protected String valueKey   				= null;	
	/**
	 * Values that a property must match to count as checked or selected; the words "NOTNULL" and
	 * "ISNULL" are also recognised as wildcards in isChecked and isSelected.
	 */
	protected List<String> compareList       	= new ArrayList<>();
    /**
     * Property names whose values are looked up in the props map; when it holds exactly one key,
     * getInputValue, getIdName and getKeyValueArgPropsKey use that key.
     */
    protected List<String> keyList  			= new ArrayList<>();
	/**
	 * Per-option key and compare lists for select fields; when it is non-empty, isSelected uses it
	 * instead of keyList and compareList.
	 */
	protected List<OptionArg> optionArgList    = new ArrayList<>();
	/**
	 * columnList, idnameList, defaultValList and htmlList are filled side by side by the
	 * custom-header constructor, so each index describes one column of that field.
	 */
	protected List<String> columnList          = new ArrayList<>();	
    protected List<String> idnameList          = new ArrayList<>();	
    protected List<String> defaultValList      = new ArrayList<>();	
    protected List<String> htmlList            = new ArrayList<>();	
    protected boolean allowAddDelete           = true;
    /**
     * Text that getInputValue returns in place of a non-empty value whose key isMaskableKey flags,
     * so the stored value is not shown.
     */
    public static final String STATIC_STRING_CHAR28	= new String(new char[]{28});
    protected String runtimeAccountName = null;
    protected String runtimeUserName    = null;
      
    public AdapterArg() { }

	/**
	 * Router Ctor
	 * @param typeStr
	 * @param labelStr
	 * @param idNameStr
	 * @param kList keyList
	 * @param cList compareList
	 * @param defaultValueStr
	 * @param htmlStr
	 */
	public AdapterArg( String typeStr, String labelStr, String idNameStr, String[] kList, String[] cList, String defaultValueStr, String htmlStr ) {
		// The null checks below leave the lists empty, never null, when an array argument is
		// missing.
		type	  = typeStr;
		label = labelStr;
		idName    = idNameStr;		
        if( kList != null ) {
	        Collections.addAll(keyList, kList);
        }
        if( cList != null ) {
	        Collections.addAll(compareList, cList);
        }
		defaultValue   = defaultValueStr;
		html      = htmlStr;			
	}	

	/**
	 * for jsps java processing
	 * @param typeStr
	 * @param labelStr
	 * @param idNameStr
	 * @param list
	 * @param kList keyList
	 * @param cList compareList
	 * @param defaultValueStr
	 * @param htmlStr
	 */
	public AdapterArg( String typeStr, String labelStr, String idNameStr, List<String> list, String[] kList, String[] cList, String defaultValueStr, String htmlStr ) {
		type	  = typeStr;
		label = labelStr;
		idName    = idNameStr;		
		// Stores the caller's list itself rather than a copy, so later changes by either side are
		// seen by both.
		selectionList = list;
        if( kList != null ) {
        	Collections.addAll(keyList, kList);
        }
        if( cList != null ) {
        	Collections.addAll(compareList, cList);
        }
		defaultValue   = defaultValueStr;
		html      = htmlStr;			
	}
	
	/**
	 * @param typeStr
	 * @param labelStr
	 * @param idNameStr
	 * @param list
	 * @param kList keyList
	 * @param cList compareList
	 * @param defaultValueStr
	 * @param htmlStr
	 */
	public AdapterArg( String typeStr, String labelStr, String idNameStr, String[] list, String[] kList, String[] cList, String defaultValueStr, String htmlStr ) {
		type	  = typeStr;
		label = labelStr;
		idName    = idNameStr;		
		if( list != null ) {
			Collections.addAll(selectionList, list);
		}
        if( kList != null ) {
	        Collections.addAll(keyList, kList);
        }
        if( cList != null ) {
	        Collections.addAll(compareList, cList);
        }
		defaultValue   = defaultValueStr;
		html      = htmlStr;			
	}
	
	/**
	 * Used for select lists whose options are described by OptionArgs.
	 * @param typeStr
	 * @param labelStr
	 * @param idNameStr
	 * @param selectLabels
	 * @param optionArgs
	 * @param defaultValueStr
	 * @param htmlStr
	 */
	public AdapterArg( String typeStr, String labelStr, String idNameStr, String[] selectLabels, OptionArg[] optionArgs, String defaultValueStr, String htmlStr ) {
		type	  = typeStr;
		label = labelStr;
		idName    = idNameStr;		
		if( selectLabels != null ) {
			Collections.addAll(selectionList, selectLabels);
		}
        if( optionArgs != null ) {
     	   // Array elements, including null ones, are added as they are; the matching loops later
     	   // skip null OptionArgs.
     	   Collections.addAll(optionArgList, optionArgs);
        }
        defaultValue   = defaultValueStr;
		html      = htmlStr;			
	}
	
	/**
	 * Used to allow user-defined custom HTTP Header Fields
	 * @param typeStr
	 * @param labelStr
	 * @param propsKey
	 * @param columns
	 * @param idNames
	 * @param _addDelete
	 * @param defaultValues
	 * @param htmlStrs
	 */
	public AdapterArg( String typeStr, String labelStr, String propsKey, String[] columns, String[] idNames, boolean _addDelete, 
			           String[] defaultValues, String[] htmlStrs ) {
		type	  = typeStr;
		label = labelStr;
		// The properties key is kept in idName, so getIdName and getKeyValueArgPropsKey build
		// their keys from it.
		idName    = propsKey;		
        if( columns != null ) {
        	Collections.addAll(columnList, columns);
        }
        if( idNames != null ) {
        	Collections.addAll(idnameList, idNames);
        }
        if( defaultValues != null ) {
        	Collections.addAll(defaultValList, defaultValues);
        }
        if( htmlStrs != null ) {
        	Collections.addAll(htmlList, htmlStrs);
        }
        // Only this constructor sets allowAddDelete; all the others leave it at its initial true.
        allowAddDelete = _addDelete;
	}

	public List<String> getCompareList() {
		return compareList;
	}

	public void setCompareList(List<String> compareList) {
		this.compareList = compareList;
	}

	public List<String> getKeyList() {
		return keyList;
	}

	public void setKeyList(List<String> keyList) {
		this.keyList = keyList;
	}

	public String getLabel() {
		// Never returns null, so pages can print the label directly; toString follows the same
		// rule.
		return  (label != null ) ?  label : "";
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public List<String> getSelectionList() {
		return selectionList;
	}

	public void setSelectionList(List<String> selectionList) {
		this.selectionList = selectionList;
	}

	/**
	 * @return the allowAddDelete
	 */
	public boolean isAllowAddDelete() {
		return allowAddDelete;
	}

	/**
	 * @param allowAddDelete the allowAddDelete to set
	 */
	public void setAllowAddDelete(boolean allowAddDelete) {
		this.allowAddDelete = allowAddDelete;
	}
	
	/**
	 * Maps an option's display value to its stored value: it returns the first compare value of
	 * the matching OptionArg, or argOption itself when none matches. The loop does not break, so
	 * if two options share the same argOption, the later one wins. For example, an option "SFTP"
	 * built with compare list ["2"] makes this return "2", while "FTP" with no matching option
	 * comes back unchanged.
	 */
	public String getValueForArgOption( String argOption ) {
		String retVal = argOption;
		if( optionArgList != null ) {
			if( !optionArgList.isEmpty() ) {
				for( OptionArg anOptionArg : optionArgList ) {
					if( anOptionArg != null ) {
						if( argOption != null ) {
							if( argOption.equals(anOptionArg.argOption) ) {
								List<String> optionArgCompareList = anOptionArg.optionArgCompareList;
								if( optionArgCompareList != null ) {
				            	   retVal = optionArgCompareList.get(0);
				               }
							}
						}
					}
				}				
		   }
		}
		return retVal;
	}

	public String getType() {
		return type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getValueKey() {
		return valueKey;
	}

	public void setValueKey(String valueKey) {
		this.valueKey = valueKey;
	}

	/**
	 * @return the columnList
	 */
	public List<String> getColumnList() {
		return columnList;
	}

	/**
	 * @param _columnList the columnList to set
	 */
	public void setColumnList(List<String> _columnList) {
		this.columnList = _columnList;
	}

	/**
	 * @return the idnameList
	 */
	public List<String> getIdnameList() {
		return idnameList;
	}

	/**
	 * @param _idnameList the idnameList to set
	 */
	public void setIdnameList(List<String> _idnameList) {
		this.idnameList = _idnameList;
	}

	/**
	 * @return the htmlList
	 */
	public List<String> getHtmlList() {
		return htmlList;
	}

	/**
	 * @param _htmlList the htmlList to set
	 */
	public void setHtmlList(List<String> _htmlList) {
		this.htmlList = _htmlList;
	}

	public List<String> getDefaultValList() {
		return defaultValList;
	}

	public void setDefaultValList(List<String> _defaultValList) {
		this.defaultValList = _defaultValList;
	}
	   
    @Override
	public String toString() {
    	return (label != null ) ?  label : "";
    }	       
	    
    /**
     * Used to turn on/off checkboxes for non select processing
     * 
     * @param props Map of router properties
     * @return true if checked, false otherwise
     */
	public boolean isChecked( Map<String,String> props ) {
   	   boolean retVal = false;
	   if( compareList != null ) {					   
	      if( keyList != null ) {
              if( props != null ) {
            	  for (String key : keyList) {
            		  if (key != null) {
                         Object obj = props.get(key);
                         String propsValue = (String)obj;
                         for (String compareValue : compareList) {
                            // Java groups this as (present and matching) or (absent and "ISNULL"),
                            // so the ISNULL test applies even when the first group's null checks
                            // fail.
                            if((propsValue != null && !propsValue.isEmpty() && compareValue != null) &&
                               (propsValue.equals(compareValue) || ("NOTNULL".equals(compareValue))) || 
                               (propsValue == null && "ISNULL".equals(compareValue))) {
                               retVal = true;
                               break;
                            } else {
                               // check default value for true
                               retVal = (getDefaultValue() != null) && "TRUE".equals(defaultValue);
                            }
                         }
            		  }
            	  	  // Stops after the first key that sets retVal, including one made true only
            	  	  // by a "TRUE" default.
            	  	  if(retVal) {
            	  		  break;
            	  	  }
            	  }
              }
	      }
	   }
	   return retVal;
	}
	
    /**
     * Used to turn on/off selected for drop down box options 
     * 
     * @param optionValue
     * @param props Map of RouterAdapter's properties
     * @return true if selection is selected.
     */
	public boolean isSelected( String optionValue, Map<String,String> props ) {
   	   boolean retVal = false;
	   if( (optionArgList != null) && !optionArgList.isEmpty() ) {
		   for( OptionArg anOptionArg : optionArgList ) {
		        if( anOptionArg != null ) {
			        if( (props != null) ) {
			               if( (optionValue != null) && optionValue.equals(anOptionArg.argOption) ) {
			                  List<String> optionArgKeyList     = anOptionArg.optionArgKeyList;
			                  List<String> optionArgCompareList = anOptionArg.optionArgCompareList;
			                  if( optionArgCompareList != null ) {
							     if( optionArgKeyList != null ) {
							           // Moves forward only on a match and skips null keys, so
							           // compare values are paired with the non-null keys in
							           // order.
							           int counter = 0;
							           for (String key : optionArgKeyList) {
								           if (key != null) {
										           Object obj = props.get(key);
										           String propsValue = (String) obj;
										           String compareValue = optionArgCompareList.get(counter);
										           if ((propsValue != null && compareValue != null) &&
												           (propsValue.equals(compareValue) || ("NOTNULL".equals(compareValue))) ||
												           (propsValue == null && "ISNULL".equals(compareValue))) {
											           retVal = true;
											           counter++;
										           } else {
											           // first mismatch: fall back to the default option
											           retVal = (defaultValue != null) && optionValue.equals(defaultValue) &&
													           useDefaultSelection(optionArgList, props);
											           break;
										           }
								           }
							           }
							     }
					          }
						   }
				   }
		       }
			   // The first option that becomes selected ends the search.
			   if( retVal ) {
		           break;
		       }
	       }
       } else 
         if( (props != null) && (compareList != null) && (keyList != null) ) {
           for (String key : keyList) {
               if (key != null) {
                  Object obj = props.get(key);
                  String propsValue = (String)obj;
                  if((optionValue != null ) && optionValue.equals(propsValue)) {
                      retVal = true;
                  }
                  else {
                	  retVal = (defaultValue != null) && optionValue.equals(defaultValue) &&
            		               useDefaultSelection(optionArgList, props);
                	  break;
                  }
               }
           }
	    }
		// selectionFound stays true for the life of this object once any option matches. After
		// that, a "none" option is no longer selected by default, while "--select--" is marked
		// selected whatever the props hold.
		if( retVal ) {
			selectionFound = true;
		} else if( (!selectionFound && "none".equals(optionValue)) || "--select--".equals(optionValue) ) {
			retVal = true;
		}
	   return retVal;
	}
	
	/**
	 * Used for input fields with a single key only
	 * 
	 * @param props Map of RouterProperties 
	 */
	public String getInputValue( Map<String,String> props ) {
		// Starts from the default value, or "" when there is none, so a missing property shows the
		// default.
		String retVal = "";
        retVal = (getDefaultValue() != null ) ?  getDefaultValue() : "";
        // A single key takes priority; valueKey is used only when keyList does not hold exactly
        // one entry.
        if( (keyList != null) && (props != null) && (keyList.size() == 1) ) {						
	            for (String key : keyList) {
                    if (key != null) {
                        Object obj = props.get(key);
                        String propsValue = (String) obj;
                        if (propsValue != null) {
                            retVal = propsValue;
	                        if( (retVal != null) && !retVal.isEmpty() ) {
		                        // Masking happens only for non-empty values, so an empty stored
		                        // secret is still shown as empty.
		                        if( isMaskableKey(key) ) {
			                        retVal =  STATIC_STRING_CHAR28;
	                            }  
	                        }
	                    }
	                        break;
	                    }
	            }
        } else 
        	   if( (props != null) && (valueKey != null) ) {
                  Object obj = props.get(valueKey);
                  String propsValue = (String)obj;
                  if( propsValue != null ) {
	                  retVal = propsValue;
					  if( (retVal != null) && !retVal.isEmpty() ) {
		  					if( isMaskableKey(valueKey) ) {
			  					retVal =  STATIC_STRING_CHAR28;
		  					}  
					  }
				 }													
        	} 
        return retVal;		
	}

	/**
	 * Picks the first source available: idName, then the single key, then valueKey, each put after
	 * "arg_". With no source, "arg_" alone comes back. Example: idName "PORT" gives "arg_PORT"; no
	 * idName and keyList ["HOST"] gives "arg_HOST".
	 */
	public String getIdName() {
		String retVal = "arg_"; 
        if( (idName != null) && !idName.isEmpty() ) {
           retVal += idName;
        } else 
           if( (keyList != null) && (keyList.size() == 1) ) {
              for (String key : keyList) {
                  if (key != null) {
                      retVal += key;
                  }
                  break;
              }
        } else 
           if( valueKey != null ) {
              retVal += valueKey;
        } 
		return retVal;
	}

	public void setIdName(String idName) {
		this.idName = idName;
	}
	
	/**
	 * Chooses the key in the same order as getIdName, but without the "arg_" prefix.
	 */
	public String getKeyValueArgPropsKey() {
		String retVal = ""; 
		if( (idName != null) && !idName.isEmpty() ) {
			retVal += idName;
		} else 
        if( (keyList != null) && (keyList.size() == 1) ) {
        	for (String key : keyList) {
                if (key != null) {
                	retVal += key;
                }
                break;
        	}
        } else 
        if( valueKey != null ) {
        	retVal += valueKey;
 		} 
		if( retVal.endsWith("") ) {
			retVal = retVal.substring(0,retVal.length() - 3);
		} 
		return retVal;
	}	
	
	/**
	 * State shared across isSelected calls on the same object; it is never reset in this class, so
	 * reuse across renderings carries it over.
	 */
	boolean selectionFound = false;
	
    /**
     * @param props Map of RouterProperties
     */
	public String getChecked( Map<String,String> props ) {
        String retVal = "";
	    if( isChecked( props ) ) {
		    retVal = "checked='checked'" ;
	    }
	    return retVal; 							
	}
	
	
    /**
     * @param argOption
     * @param props Map of RouterProperties
     */
	public String getSelected( String argOption, Map<String,String> props ) {
        String retVal = "";
	    if( isSelected( argOption, props ) ) {
		    if( "RADIO".equals(type) ) {
		    	retVal = "checked='checked'" ;
		    }
		    else {
		        retVal = "selected='selected'" ;
		    }
	    }
	    return retVal; 							
	}
	
	/**
	 * @param props
	 * @return the selected prop value
	 */
	public String getSelectedPropValue( Map<String,String> props ) {
		String retVal = "";
	    if( props != null ) {	    
	    	String propKey = idName ;
            if (idName.startsWith("arg_"))
            {
                propKey = idName.substring(4);
            }
	            
	    	Object obj = props.get(propKey);
			retVal = (String)obj;
	    }
	    return retVal;
	}

	/**
	 * The default option is only used when none of the option keys is set in props.
	 */
	public boolean useDefaultSelection( List<OptionArg> optionArgList, Map<String,String> props ) {
		boolean retVal = true;
		for( OptionArg anOptionArg : optionArgList ) {
			if( (anOptionArg != null) && (props != null) ) {
				List<String> optionArgKeyList     = anOptionArg.optionArgKeyList;
				List<String> optionArgCompareList = anOptionArg.optionArgCompareList;
				if( (optionArgCompareList != null) && (optionArgKeyList != null) && (props != null) ) {
					for (String key : optionArgKeyList) {
						if( (key != null) && (props != null) && (props.get(key) != null) ) {
							retVal = false;
							break;
						}
					}
					if( !retVal ) {
						return retVal;
					}
				}
			}
		}
		return retVal;
	}
    	
	
	/**
	 * The container class which describes a select input field.
	 *
	 */
	public class OptionArg {
		protected String argOption   				= null;
	    protected List<String> optionArgCompareList = new ArrayList<>();
	    protected List<String> optionArgKeyList  	= new ArrayList<>();
	
	    /**
	     * Note:  For select options we to support only one compare value per option key
	     * @param argOptionStr
	     * @param kList keyList
	     * @param cList compareList
	     */
	    public OptionArg( String argOptionStr, String[] kList, String[] cList ) {
			// Array elements, nulls included, are copied into this option's own lists, so later
			// changes to the arrays do not affect it.
			argOption = argOptionStr;
	    	if (kList != null) {
	            for (String key : kList) {
	            	optionArgKeyList.add(key);
	            }
	        }
	        if (cList != null) {
	            for (String compareValue : cList) {
	            	optionArgCompareList.add(compareValue);
	            }
	        }
		}					
	}	
	
	/**
	 * Facilitates the allowing of runtime argument options
	 *
	 */
	public static class RuntimeArg  {
			
		/**
		 * Static, so constructing any RuntimeArg replaces the method name that every later lookup
		 * uses.
		 */
		protected static String methodToCall = null;
				
		/**
        * @param methodToCallStr
        */
        public RuntimeArg( String methodToCallStr ) {
           methodToCall = methodToCallStr;
        }

        /**
         * Dispatches on methodToCall. "getTradingPartnerNamesForAccountName" reads the ACCOUNT
         * property and "getAccountsFromServer" reads USERNAME. Any other name, a missing property
         * or an exception gives null. Errors are logged only when debug logging is on, so failures
         * are otherwise silent.
         */
        private static String[] getStringArrayFromMethod( Map<String,String> props ) {
            String[] retVal = null;
           try
           {
               if( "getTradingPartnerNamesForAccountName".equals(methodToCall) ) {
                  try {
                     String accountName = (String) props.get("ACCOUNT");	                     	          
                     if( accountName != null ) {
                         retVal = getTradingPartnerNamesForAccountName(accountName);
                     }
                  }
                  catch (Exception ex)
                  {
                      if( Log.isDebug( RuntimeArg.class ) ) {
                  	     Log.debug(RuntimeArg.class, " getStringArrayFromMethod() error calling getTradingPartnerNamesForAccountName ", ex);
                      }
                  }
               }
               else
                  if ("getAccountsFromServer".equals(methodToCall))
                  {
                      try
                      {
                         String userName = (String) props.get("USERNAME");	                     	          
                         if( userName != null ) {
                             retVal = getAccountsFromServer(userName);
                         }
                      }
                      catch (Exception ex)
                      {
                          if( Log.isDebug( RuntimeArg.class ) ) {
                      	     Log.debug(RuntimeArg.class, " getStringArrayFromMethod() error calling getAccountsFromServer ", ex);
                          }
                      }
                  }
                  
           }
           catch (Exception e)
           {
               if( Log.isDebug( RuntimeArg.class ) ) {
            	   Log.debug( RuntimeArg.class, " getStringArrayFromMethod() error ", e );
               }
           }

            return retVal;
            
       }

 
       /**
        * Loads the user without the password through the AdminPersister singleton and returns the
        * user's account names. It returns null for an unknown user, an empty account list or any
        * error.
        */
       private static String[] getAccountsFromServer( String userName ) {
           String[] retVal = null;
           try
           {
               if( userName != null ) {
                   AdminPersister db = AdminPersister.getInstance();
                   User user = db.getUserWithoutPassword( userName );
                   if( user != null ) {
                   	   ArrayList<String> accounts = user.getAccountNames();
                       if( accounts != null ) {
                           if( !accounts.isEmpty() ){
                              retVal = accounts.toArray(new String[accounts.size()]);
                           }
                       }
                    }
               }
           }
           catch (Exception ex)
           {
               if( Log.isDebug( RuntimeArg.class ) ) {
           	      Log.debug(RuntimeArg.class, " getAccountsFromServer() error getting Account Names ", ex);
               }
           }

           return retVal;
       }

       /**
        * Unlike getAccountsFromServer, an empty name list here comes back as an empty array, not
        * null; only a null list or an error gives null.
        */
       private static String[] getTradingPartnerNamesForAccountName( String accountName ) {
           String[] retVal = null;
           try
           {
               if( accountName != null ) {
                   TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                   List<String> names = db.getTradingPartnerNamesForAccountName( accountName );
                   if( names != null ) {
                   	   retVal = names.toArray(new String[names.size()]);
                   }
               }
           }
           catch (Exception ex)
           {
               if( Log.isDebug( RuntimeArg.class ) ) {
                  Log.debug(RuntimeArg.class, " getTradingPartnerNamesForAccountName() error getting TradingPartnerNames For AccountName ", ex);
               }
           }
           return retVal;
       }	        
    }


    /**
     * Splits the value stored under mapKey into key/value pairs.
     * @param attributeMap
     * @param mapKey
     */
    public Map<String,String> getKeyValuesForArg(HashMap<String, String> attributeMap, String mapKey ) {
        // Looks up the value stored under the adjusted mapKey and splits it into pairs, and each
        // pair into a key and a value. Pairs with an empty key are dropped, and a pair with no
        // value part maps to "". Any exception, such as a null mapKey or attributeMap, is logged
        // and the map built so far is returned.
        Map<String,String> retVal = new HashMap<>();	    
        try {
           if (mapKey.startsWith("arg_") && mapKey.endsWith("")) {
               mapKey = mapKey.substring("arg_".length(), mapKey.length()-"".length());
           } else if (mapKey.startsWith("arg_")) {
               mapKey = mapKey.substring("arg_".length());
           } else if (mapKey.endsWith("")) {
               mapKey = mapKey.substring(0,mapKey.length()-"".length());
           }
	                        
           String httpCustomHeaderFields = attributeMap.get(mapKey);
           if ((httpCustomHeaderFields != null) && !httpCustomHeaderFields.isEmpty()) {
	        String[] pairs = httpCustomHeaderFields.split("");
    	 	if( pairs != null ) {
    	 	   for(int i = 0; i < pairs.length; i++) {
	           String thisPair = pairs[i];
	               String[] keyValue = thisPair.split("");
	               String key = "";
	               if( keyValue.length > 0 ) {
	                   key = keyValue[0];
	               }
	               String value = "";
	               if( keyValue.length > 1 ) {
		    	           value = keyValue[1];	
	               }
		           if( key.length() > 0 ) {
			    	  retVal.put(key, value);
			       }
    	        }
            }	                	    	     
    	 }
      }
    	     catch( Exception ex ) {
    	         Log.error(this.getClass(), " getKeyValuesForArg() error: ", ex);
    	     }
    	     return retVal;
    }

    /**
     * Tells whether the value stored under the given key must be masked.
     * @param _key
     */
    public static boolean isMaskableKey( String _key ) {
   	    boolean retVal = false;
	    if( (_key != null) && !_key.isEmpty() ) {
	        if (_key.endsWith("PASSWORD") || _key.endsWith("PASSWORD".toLowerCase())) {
	            retVal = true;
	        }
	        else if (_key.endsWith("SECRET_KEY_ID") || _key.endsWith("SECRET_KEY_ID".toLowerCase())) {
 	            retVal = true;
	        }
	        else if ((_key.endsWith("TRUSTSTORE_PWD") || _key.endsWith("TRUSTSTORE_PWD".toLowerCase())) ||
	            (_key.endsWith("KEYSTORE_PWD") || _key.endsWith("KEYSTORE_PWD".toLowerCase())) ||
	            (_key.endsWith("") || _key.endsWith("".toLowerCase()))) {
                retVal = true;
	        }
	        else if( (_key.endsWith("CLIENT_ID") || _key.endsWith("CLIENT_ID".toLowerCase())) ) {
	            retVal = true;
	        }
	        else if( (_key.endsWith("CLIENT_SECRET") || _key.endsWith("CLIENT_SECRET".toLowerCase())) ) {
	            retVal = true;
	        }
	        else if( (_key.endsWith("TENANT_ID") || _key.endsWith("TENANT_ID".toLowerCase())) ) {
	            retVal = true;
	        }
	        else if( (_key.endsWith("CREDENTIALS_JSON") || _key.endsWith("CREDENTIALS_JSON".toLowerCase())) ) {
	            retVal = true;
	        }
	        else if( (_key.endsWith("REFRESH_TOKEN") || _key.endsWith("REFRESH_TOKEN".toLowerCase())) ) {
	            retVal = true;
	        }
	    }
	    return retVal;
    }
}
