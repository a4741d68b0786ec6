/*
 * Turns a Base64-encoded SAML 2 response into a flat map of string values. parseResponse decodes
 * the text, parses it into a DOM and unmarshals the root element through OpenSAML's global
 * unmarshaller factory into a Response. When the status reports success, it copies the first
 * assertion's NameID and attribute values into the map. A failure at any step is logged, and the
 * map built so far is returned, never null.
 */
package com.norsalor.bridgegate.web4.security.auth.mvc;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.schema.impl.XSAnyImpl;
import org.opensaml.xml.schema.impl.XSStringImpl;
import org.opensaml.xml.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BGSAMlUtil {

	final static Logger log = Logger.getLogger(BGSAMlUtil.class);

	public static Map<String,String> parseResponse (String samlResponse){
		log.debug("parseResponse(): started processing SAML Response");
		Map<String,String> paramsMap = new HashMap <String, String>();
		try{
			byte[] base64DecodedResponse = Base64.decode(samlResponse);
			ByteArrayInputStream is = new ByteArrayInputStream(base64DecodedResponse);
						
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// OpenSAML picks an unmarshaller by the element's namespace-qualified name, so the
			// parser must keep namespaces.
			documentBuilderFactory.setNamespaceAware(true);
			// the response comes from outside, so DTDs and external entities are refused
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = docBuilder.parse(is);
			Element element = document.getDocumentElement();
			UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();			
			Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(element);
			XMLObject responseXmlObj = unmarshaller.unmarshall(element);			
			
			Response response = (Response) responseXmlObj;
			String statusCode = response.getStatus().getStatusCode().getValue();
			log.info("parseResponse(): statusCode: "+statusCode);
			
			// Matched by substring, so the standard urn:oasis:names:tc:SAML:2.0:status:Success
			// value passes. Any other status leaves the map empty.
			if(null!=statusCode && statusCode.contains("Success")){
				
				List<Assertion> assertions = response.getAssertions();				
								
				// Only the first assertion is read. A success response without assertions throws
				// here and yields an empty map.
				String userName = assertions.get(0).getSubject().getNameID().getValue();
				paramsMap.put("nameID", userName);				
				Assertion assertion = response.getAssertions().get(0); 		
								
				List<AttributeStatement> attrStatements =   assertion.getAttributeStatements();			
				
				if(CollectionUtils.isNotEmpty(attrStatements)){				
									
					for(AttributeStatement e : attrStatements){			
						List<Attribute> attrs = e.getAttributes();
						for(Attribute attr : attrs){
							List<XMLObject> values = attr.getAttributeValues();
							
							for(XMLObject xml : values){
								// A value is read as xs:string first and otherwise as xs:any text.
								// A value of any other type fails the second cast, and the outer
								// catch then returns a partial map.
								String value = "";
								try{
									value = ((XSStringImpl)xml).getValue();
								}
								catch(Exception ex){
									log.debug("parseResponse(): casting exception "+ex.getMessage());
									XSAnyImpl anyVal = (XSAnyImpl)xml;
							    	value = anyVal.getTextContent();
								}
								String attrName = attr.getName();
								// customRole values are collected under the upper-case name, comma separated
								if(attrName.equalsIgnoreCase("customRole")){
									// With values admin then ops, the CUSTOMROLE entry ends as
									// admin,ops.
									if(paramsMap.containsKey(attrName.toUpperCase())){
									value = paramsMap.get(attrName.toUpperCase()) +","+value;									
									}									
									paramsMap.put(attrName.toUpperCase(), value);
								}
								else{
									// For any other attribute with several values, each one
									// replaces the last, so only the final value is kept.
									paramsMap.put(attrName, value);
								}
							}
						}
					}
				}
			}			
			
		}catch(Exception e){
			log.error("parseResponse(): error "+e.getMessage());
			e.printStackTrace();				
		}
		log.info("parseResponse(): paramsMap: "+paramsMap);
		return paramsMap;
	}
	
	/**
	 * Only Base64-decodes the text and returns it as a String in the platform default charset,
	 * with no reformatting. Null is returned when decoding throws.
	 */
	public static String prettyPrintXML (String response){
		try{
			byte[] base64DecodedResponse = Base64.decode(response);					
			return new String(base64DecodedResponse);
		}catch(Exception e){
			log.error("prettyPrintXML(): error "+e.getMessage());
			e.printStackTrace();				
		}
		return null;
	}
	
}
