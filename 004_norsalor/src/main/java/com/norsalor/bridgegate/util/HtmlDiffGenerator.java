/*
 * Turns two JSON documents into a standalone HTML page that shows their line-by-line differences.
 * The Java side reparses both inputs with Gson and pretty-prints them so each member sits on its
 * own line. It then diffs the two line lists with java-diff-utils and writes the lines and the
 * serialized deltas into an inline script. The browser builds everything visible: on load the
 * script renders a unified or a split view and gathers change groups for Previous/Next navigation,
 * and a checkbox rebuilds the panes in the other layout. Pane titles come from two static fields,
 * which the five-argument overload sets before it delegates to the three-argument one.
 */
package com.norsalor.bridgegate.util;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.Patch;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * All members are static, so the two title fields are shared by every call that goes through this
 * class.
 */
public class HtmlDiffGenerator {

    /**
     * Title of the new-document pane. The five-argument overload overwrites it on every call, and
     * the three-argument overload reads whatever value the last such call left.
     */
    static String localchanges = "Local Changes";
    /**
     * Title of the old-document pane, kept and reset the same way as localchanges.
     */
    static String serverVersion = "Server Version";

    /**
     * Returns the whole page as one string, or a short error page if parsing or diffing throws.
     * splitView only picks the initial layout and checkbox state, because both layouts are built
     * in the browser from the same embedded data.
     */
    public static String generateHtmlDiff(String oldJson, String newJson, boolean splitView) {
        try {
            // Format JSONs and get lines
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // The anonymous subclass captures the generic type so that Gson builds a
            // LinkedHashMap. The printed lines then follow the input's top-level key order rather
            // than a hash order.
            TypeToken<LinkedHashMap<String, Object>> typeToken = new TypeToken<LinkedHashMap<String, Object>>() {
            };
            // A null or empty string yields null here and prints as the single line null, while
            // malformed JSON throws and lands in the catch block. Values typed as Object come back
            // as Gson's default types, so numbers become doubles and print with a fraction, for
            // example 3 as 3.0.
            LinkedHashMap<String, Object> oldMap = gson.fromJson(oldJson, (Type) typeToken.getType());
            LinkedHashMap<String, Object> newMap = gson.fromJson(newJson, (Type) typeToken.getType());
            // Pretty printing puts one member or array element per line, which is what makes a
            // plain line diff meaningful for JSON.
            String oldFormatted = gson.toJson(oldMap);
            String newFormatted = gson.toJson(newMap);

            // Gson's pretty printer separates lines with \n, so this split yields the printed
            // lines. The fixed-size lists from Arrays.asList are enough because they are only
            // read.
            List<String> oldLines = Arrays.asList(oldFormatted.split("\n"));
            List<String> newLines = Arrays.asList(newFormatted.split("\n"));

            // Each delta holds a source chunk in oldLines and a target chunk in newLines, each
            // with a zero-based position and its list of lines. The page script reads these fields
            // by name.
            Patch<String> patch = DiffUtils.diff(oldLines, newLines);

            getWorkflowRevisionId(oldJson);
            getWorkflowRevisionId(newJson);

            // The page is assembled as a style block, then a script block in the head, then the
            // body markup. The script only touches body elements after DOMContentLoaded.
            StringBuilder html = new StringBuilder();
            html.append("<html><head>\n");

            // Common HTML structure
            html.append("<style>\n");
            html.append("body { font-family: system-ui, -apple-system, sans-serif; margin: 0; background: #f8f9fa; }\n");
            html.append(".container { display: flex; flex-direction: column; height: 100vh; }\n");
            html.append(".header { background: #fff; padding: 16px; border-bottom: 2px solid #ccc; box-shadow: 0 2px 4px rgba(0,0,0,0.1); }\n");
            html.append(".content { flex: 1; overflow: auto; }\n");
            html.append(".title { font-size: 16px; font-weight: 600; margin-bottom: 8px; }\n");
            html.append(".controls { display: flex; gap: 12px; align-items: center; margin: 8px 0; }\n");
            html.append(".button { background: #1976d2; color: white; border: none; border-radius: 4px; padding: 8px 16px; cursor: pointer; transition: background 0.2s; font-size: 14px; }\n");
            html.append(".button:hover { background: #115293; }\n");
            html.append(".revision-info { display: flex; justify-content: space-between; color: #666; margin-top: 8px; }\n");
            html.append(".diff-container { background: white; padding: 16px; }\n");
            // The script switches #diff-container between split-view and unified-view. In unified
            // mode the old pane is hidden and the new pane carries both removed and added lines.
            html.append(".split-view { display: grid; grid-template-columns: 1fr 1fr; gap: 16px; }\n");
            html.append(".unified-view { display: block; }\n");
            html.append(".unified-view #old-pane { display: none; }\n");
            html.append(".unified-view #new-pane { display: block; width: 100%; }\n");
            html.append(".split-view #old-pane, .split-view #new-pane { display: block; }\n");
            html.append(".diff-pane { background: white; border-radius: 8px; box-shadow: 0 2px 4px rgba(0,0,0,0.1); border: 1px solid #e1e4e8; overflow: auto; }\n");
            html.append(".diff-header { padding: 8px 16px; background: #f6f8fa; border-bottom: 1px solid #e1e4e8; font-weight: 600; }\n");
            html.append(".diff-content { padding: 16px; overflow: auto; }\n");
            html.append(".line { display: flex; font-family: monospace; padding: 0 8px; }\n");
            html.append(".line:hover { background: #f6f8fa; }\n");
            html.append(".line-number { min-width: 40px; color: #666; text-align: right; padding-right: 16px; user-select: none; border-right: 1px solid #e1e4e8; margin-right: 16px; }\n");
            html.append(".line-content { white-space: pre-wrap; flex: 1; }\n");
            html.append(".added { background: #e6ffed; }\n");
            html.append(".removed { background: #ffeef0; }\n");
            html.append(".modified { background: #fffbdd; }\n");
            // The !important flag lets the navigation highlight win over the added and removed
            // backgrounds on the same line.
            html.append(".current-diff { background: #fff8c5 !important; border-left: 2px solid #f9c513; }\n");
            html.append("#diff-counter { font-size: 14px; color: #666; padding: 8px 12px; background: #f1f8ff; border-radius: 4px; }\n");
            // Additional CSS for data-change-group elements
            html.append("[data-change-group] { position: relative; }\n");
            html.append(".toggle-switch { position: relative; display: inline-block; width: 60px; height: 34px; margin-right: 8px; }\n");
            html.append(".toggle-switch input { opacity: 0; width: 0; height: 0; }\n");
            html.append(".slider { position: absolute; cursor: pointer; top: 0; left: 0; right: 0; bottom: 0; background-color: #ccc; transition: .4s; border-radius: 34px; }\n");
            html.append(".slider:before { position: absolute; content: \"\"; height: 26px; width: 26px; left: 4px; bottom: 4px; background-color: white; transition: .4s; border-radius: 50%; }\n");
            html.append("input:checked + .slider { background-color: #1976d2; }\n");
            html.append("input:checked + .slider:before { transform: translateX(26px); }\n");
            // Overriding toggle switch styles
            html.append(".toggle-switch { display: inline-block; position: relative; width: 80px; height: 36px; margin-right: 8px; }\n");
            html.append(".toggle-switch input { display: none; }\n");
            html.append(".slider { position: absolute; cursor: pointer; top: 0; left: 0; right: 0; bottom: 0; background: linear-gradient(to bottom, #f0f0f0, #ccc); border-radius: 36px; box-shadow: inset 0 0 5px rgba(0,0,0,0.3), 2px 2px 5px rgba(0,0,0,0.2); transition: 0.4s; display: flex; align-items: center; justify-content: center; font-weight: bold; color: #555; }\n");
            html.append(".slider:before { content: ''; position: absolute; height: 28px; width: 28px; left: 4px; bottom: 4px; background-color: white; border-radius: 50%; box-shadow: 0 2px 5px rgba(0,0,0,0.3); transition: 0.4s; }\n");
            html.append("input:checked + .slider { background: linear-gradient(to bottom, #1976d2, #115293); }\n");
            html.append("input:checked + .slider:before { transform: translateX(44px); }\n");

            // Styles for the view toggle label
            html.append("/* Provided toggle CSS */\n");
            // .label is the visible toggle. The hidden #checkbox precedes it inside the same label
            // element, which the ~ sibling selectors below rely on.
            html.append(".label {\n");
            html.append("  height: 40px;\n");
            html.append("  width: 100px;\n");
            html.append("  background-color: #ffffff;\n");
            html.append("  border-radius: 20px;\n");
            html.append("  -webkit-box-shadow: inset 0 0 5px 4px rgba(255,255,255,1), inset 0 0 20px 1px rgba(0,0,0,0.488), 10px 20px 30px rgba(0,0,0,0.096), inset 0 0 0 3px rgba(0,0,0,0.3);\n");
            html.append("  box-shadow: inset 0 0 5px 4px rgba(255,255,255,1), inset 0 0 20px 1px rgba(0,0,0,0.488), 10px 20px 30px rgba(0,0,0,0.096), inset 0 0 0 3px rgba(0,0,0,0.3);\n");
            html.append("  display: flex;\n");
            html.append("  align-items: center;\n");
            html.append("  cursor: pointer;\n");
            html.append("  position: relative;\n");
            html.append("  transition: transform 0.4s;\n");
            html.append("}\n");
            html.append(".label:hover {\n");
            html.append("  transform: perspective(100px) rotateX(5deg) rotateY(-5deg);\n");
            html.append("}\n");
            html.append("#checkbox:checked ~ .label:hover {\n");
            html.append("  transform: perspective(100px) rotateX(-5deg) rotateY(5deg);\n");
            html.append("}\n");
            html.append("#checkbox {\n");
            html.append("  display: none;\n");
            html.append("}\n");
            // When checked, the knob moves from left 5px to 70px, which is the 100px track minus
            // the 30px knob, so it stops flush with the right edge.
            html.append("#checkbox:checked ~ .label::before {\n");
            html.append("  left: 70px;\n");
            html.append("  background-color: #1976d2;\n");
            html.append("  background-image: linear-gradient(315deg, #1976d2 0%, #115293 70%);\n");
            html.append("  transition: 0.4s;\n");
            html.append("}\n");
            html.append(".label::before {\n");
            html.append("  position: absolute;\n");
            html.append("  content: \"\";\n");
            html.append("  height: 30px;\n");
            html.append("  width: 30px;\n");
            html.append("  border-radius: 50%;\n");
            html.append("  background-color: #000000;\n");
            html.append("  background-image: linear-gradient(130deg, #757272 10%, #ffffff 11%, #726f6f 62%);\n");
            html.append("  left: 5px;\n");
            html.append("  box-shadow: 0 2px 1px rgba(0,0,0,0.3), 10px 10px 10px rgba(0,0,0,0.3);\n");
            html.append("  transition: 0.4s;\n");
            html.append("}\n");

            // Text labels inside the toggle
            html.append(".label .toggle-off, .label .toggle-on { position: absolute; top: 50%; transform: translate(-50%, -50%); font-size: 14px; pointer-events: none; }\n");
            html.append(".label .toggle-off { left: 25%; color: #555; }\n");
            html.append(".label .toggle-on { left: 75%; color: #555; display: none; }\n");
            html.append("#checkbox:checked ~ .label .toggle-off { display: none; }\n");
            html.append("#checkbox:checked ~ .label .toggle-on { display: block; }\n");

            html.append("#diff-container { transition: all 0.3s ease; }\n");

            // The animate class makes the new pane start faded and shifted 20px. toggleView
            // removes the class after 500 ms, which matches this 0.5 s transition.
            html.append("#new-pane.animate { opacity: 0; transform: translateX(20px); transition: transform 0.5s cubic-bezier(0.4, 0.0, 0.2, 1), opacity 0.5s cubic-bezier(0.4, 0.0, 0.2, 1); }\n");

            html.append("/* Provided toggle CSS updates */\n");
            // Redefines the text positions from the earlier rules. On the 100px track, Unified
            // sits at 60px (80% minus 20px) opposite the knob on the left, and Split sits at 40px
            // once the knob has moved right. z-index 2 keeps the text above the knob, which gets
            // z-index 1.
            html.append(".label .toggle-off, .label .toggle-on { position: absolute; top: 50%; transform: translate(-50%, -50%); font-size: 14px; pointer-events: none; z-index: 2; }\n");
            html.append(".label .toggle-off { left: calc(80% - 20px); color: #555; }\n");
            html.append(".label .toggle-on { left: calc(20% + 20px); color: #555; display: none; }\n");
            html.append("#checkbox:checked ~ .label .toggle-off { display: none; }\n");
            html.append("#checkbox:checked ~ .label .toggle-on { display: block; }\n");
            html.append(".label::before { z-index: 1; }\n");

            html.append("#diff-container { transition: transform 0.3s ease, opacity 0.3s ease; }\n");
            // #new-pane.animate has higher specificity than #new-pane, so the 0.5 s transition
            // applies while the class is present, and this 0.3 s one applies once it is removed.
            html.append("#new-pane, #old-pane { transition: transform 0.3s ease, opacity 0.3s ease; }\n");

            html.append("</style><script>\n");

            // Common JS functions
            html.append("function createLineElement(lineNo, content, className = '', changeGroup = '') {\n");
            html.append("  const div = document.createElement('div');\n");
            html.append("  div.className = 'line ' + className;\n");
            html.append("  if (changeGroup) { div.setAttribute('data-change-group', changeGroup); }\n");
            html.append("  const spanLine = document.createElement('span');\n");
            html.append("  spanLine.className = 'line-number';\n");
            html.append("  spanLine.textContent = lineNo;\n");
            html.append("  const spanContent = document.createElement('span');\n");
            html.append("  spanContent.className = 'line-content';\n");
            html.append("  spanContent.textContent = content || '';\n");
            html.append("  div.appendChild(spanLine);\n");
            html.append("  div.appendChild(spanContent);\n");
            html.append("  return div;\n");
            html.append("}\n");

            // Store data globally for access across functions
            html.append("// Store data globally for access across functions\n");
            html.append("const oldLines = " + gson.toJson(oldLines) + ";\n");
            html.append("const newLines = " + gson.toJson(newLines) + ";\n");
            // The JSON carries each delta's type plus its source and target chunks, whose position
            // and lines fields the two view builders read.
            html.append("const patchData = " + gson.toJson(patch.getDeltas()) + ";\n");

            // Initialize the default view
            html.append("let currentDiff = -1;\n");
            html.append("let diffGroups = [];\n");
            // The initial layout is read back from the class the server wrote on #diff-container,
            // so the first render matches splitView. Groups are collected only after rendering
            // because they are found through data-change-group attributes in the DOM.
            html.append("document.addEventListener('DOMContentLoaded', function() {\n");
            html.append("  // Initialize the correct view\n");
            html.append("  if (document.getElementById('diff-container').classList.contains('unified-view')) {\n");
            html.append("    generateUnifiedView();\n");
            html.append("  } else {\n");
            html.append("    generateSplitView();\n");
            html.append("  }\n");
            html.append("  collectDiffGroups();\n");
            html.append("  updateCounter();\n");
            html.append("});\n");

            // Holds the two pane titles as first rendered. They are captured on the first toggle
            // so that the combined unified-view header can be undone later.
            html.append("let originalHeaders = [];\n");
            // Switches between split and unified view
            html.append("function toggleView() {\n");
            html.append("  const container = document.getElementById('diff-container');\n");
            html.append("  const checkbox = document.getElementById('checkbox');\n");
            html.append("  const newPane = document.getElementById('new-pane');\n");
            html.append("  const headers = document.getElementsByClassName('diff-header');\n");
            html.append("  newPane.classList.add('animate');\n");

            // Save original headers if not already saved
            html.append("  if (originalHeaders.length === 0 && headers.length === 2) {\n");
            html.append("    originalHeaders = [headers[0].innerText.trim(), headers[1].innerText.trim()];\n");
            html.append("  }\n");

            // Main toggle logic
            html.append("  if (checkbox.checked) {\n");
            html.append("    container.classList.remove('unified-view');\n");
            html.append("    container.classList.add('split-view');\n");
            html.append("    generateSplitView();\n");
            // Restore original headers when switching back to split view
            html.append("    if (headers.length === 2) {\n");
            html.append("      headers[0].innerText = originalHeaders[0];\n");
            html.append("      headers[1].innerText = originalHeaders[1];\n");
            html.append("    }\n");
            html.append("  } else {\n");
            html.append("    container.classList.remove('split-view');\n");
            html.append("    container.classList.add('unified-view');\n");
            html.append("    generateUnifiedView();\n");
            // Update headers in unified view
            html.append("    if (headers.length === 2) {\n");
            // With the default titles, the new pane header becomes Server Version - Local Changes,
            // since that pane alone is visible and shows both sides.
            html.append("      headers[0].innerText = originalHeaders[0];\n");
            html.append("      headers[1].innerText = originalHeaders[0] + ' - ' + originalHeaders[1];\n");
            html.append("    }\n");
            html.append("  }\n");

            // Animation timeout handler
            html.append("  setTimeout(function () {\n");
            html.append("    newPane.classList.remove('animate');\n");
            html.append("    collectDiffGroups();\n");
            html.append("    updateCounter();\n");
            html.append("    currentDiff = -1;\n");
            html.append("  }, 500);\n");
            html.append("}\n");

            // Unified view generator
            html.append("function generateUnifiedView() {\n");
            html.append("  const newPane = document.getElementById('new-pane');\n");
            html.append("  const content = newPane.querySelector('.diff-content');\n");
            html.append("  content.innerHTML = '';\n");
            html.append("  const frag = document.createDocumentFragment();\n");

            html.append("  let currentLine = 0;\n");
            html.append("  const deltas = patchData;\n");
            // Sorts a copy by old-file position so the walk over oldLines only moves forward. The
            // group ids change-i follow this sorted order.
            html.append("  const sortedDeltas = [...deltas].sort((a, b) => a.source.position - b.source.position);\n");

            html.append("  for (let i = 0; i < sortedDeltas.length; i++) {\n");
            html.append("    const delta = sortedDeltas[i];\n");
            html.append("    const changeGroupId = 'change-' + i;\n");

            html.append("    // Append unchanged lines until this delta\n");
            html.append("    while (currentLine < delta.source.position) {\n");
            html.append("      frag.appendChild(createLineElement(currentLine + 1, oldLines[currentLine]));\n");
            html.append("      currentLine++;\n");
            html.append("    }\n");

            html.append("    // Append removed lines with change group\n");
            html.append("    if (delta.source.lines && delta.source.lines.length > 0) {\n");
            html.append("      for (let j = 0; j < delta.source.lines.length; j++) {\n");
            // Removed lines consume oldLines, so currentLine advances past them. An insert-only
            // delta has no source lines and leaves currentLine where it is.
            html.append("        frag.appendChild(createLineElement(currentLine + 1, delta.source.lines[j], 'removed', changeGroupId));\n");
            html.append("        currentLine++;\n");
            html.append("      }\n");
            html.append("    }\n");

            html.append("    // Append added lines with same change group\n");
            html.append("    if (delta.target.lines && delta.target.lines.length > 0) {\n");
            html.append("      for (let j = 0; j < delta.target.lines.length; j++) {\n");
            // Added lines are numbered by their position in the new file and do not advance
            // currentLine, so the numbers in this view mix old and new numbering.
            html.append("        const targetPosition = delta.target.position + j;\n");
            html.append("        frag.appendChild(createLineElement(targetPosition + 1, delta.target.lines[j], 'added', changeGroupId));\n");
            html.append("      }\n");
            html.append("    }\n");
            html.append("  }\n");

            html.append("  // Append any remaining unchanged lines\n");
            // Unchanged text is taken from oldLines, which matches newLines outside the deltas.
            html.append("  while (currentLine < oldLines.length) {\n");
            html.append("    frag.appendChild(createLineElement(currentLine + 1, oldLines[currentLine]));\n");
            html.append("    currentLine++;\n");
            html.append("  }\n");

            html.append("  content.appendChild(frag);\n");
            html.append("}\n");

            // Split view generator
            html.append("function generateSplitView() {\n");
            html.append("  const oldPane = document.getElementById('old-pane');\n");
            html.append("  const newPane = document.getElementById('new-pane');\n");
            html.append("  const oldContent = oldPane.querySelector('.diff-content');\n");
            html.append("  const newContent = newPane.querySelector('.diff-content');\n");
            html.append("  oldContent.innerHTML = '';\n");
            html.append("  newContent.innerHTML = '';\n");

            html.append("  const fragOld = document.createDocumentFragment();\n");
            html.append("  const fragNew = document.createDocumentFragment();\n");

            // Map changes to their corresponding groups
            html.append("  const deltas = patchData;\n");
            // deltaMap keys such as old-4 or new-7 map a zero-based line index to its group id, so
            // both sides of one delta share a group and are highlighted together. Example: a delta
            // with source position 2 and one line plus target position 2 and two lines maps old-2,
            // new-2 and new-3 to change-0.
            html.append("  const deltaMap = {};\n");

            html.append("  for (let i = 0; i < deltas.length; i++) {\n");
            html.append("    const delta = deltas[i];\n");
            html.append("    const sourceStart = delta.source.position;\n");
            // An insertion has no source lines, so sourceEnd equals sourceStart and no old-side
            // key is written. A pure deletion likewise writes no new-side keys.
            html.append("    const sourceEnd = sourceStart + delta.source.lines.length;\n");
            html.append("    const targetStart = delta.target.position;\n");
            html.append("    const targetEnd = targetStart + delta.target.lines.length;\n");

            html.append("    for (let j = sourceStart; j < sourceEnd; j++) {\n");
            html.append("      deltaMap[`old-${j}`] = 'change-' + i;\n");
            html.append("    }\n");
            html.append("    for (let j = targetStart; j < targetEnd; j++) {\n");
            html.append("      deltaMap[`new-${j}`] = 'change-' + i;\n");
            html.append("    }\n");
            html.append("  }\n");

            html.append("  for (let i = 0; i < oldLines.length; i++) {\n");
            // Lines without a key get an empty group. createLineElement turns that into no
            // attribute at all, and collectDiffGroups then ignores the line.
            html.append("    const changeGroup = deltaMap[`old-${i}`] || '';\n");
            html.append("    const isModified = changeGroup !== '';\n");
            html.append("    const className = isModified ? 'removed' : '';\n");
            html.append("    fragOld.appendChild(createLineElement(i + 1, oldLines[i], className, changeGroup));\n");
            html.append("  }\n");

            html.append("  for (let i = 0; i < newLines.length; i++) {\n");
            html.append("    const changeGroup = deltaMap[`new-${i}`] || '';\n");
            html.append("    const isModified = changeGroup !== '';\n");
            html.append("    const className = isModified ? 'added' : '';\n");
            html.append("    fragNew.appendChild(createLineElement(i + 1, newLines[i], className, changeGroup));\n");
            html.append("  }\n");

            html.append("  oldContent.appendChild(fragOld);\n");
            html.append("  newContent.appendChild(fragNew);\n");
            html.append("}\n");


            // Other helper functions
            html.append("function formatLine(lineNo, content, className, changeGroup = '') {\n");
            html.append("  if (content === undefined) content = '';\n");
            html.append("  content = content.replace(/&/g, '&amp;')\n");
            html.append("                    .replace(/</g, '&lt;')\n");
            html.append("                    .replace(/>/g, '&gt;')\n");
            html.append("                    .replace(/\"/g, '&quot;')\n");
            html.append("                    .replace(/'/g, '&#039;');\n");
            html.append("  const groupAttr = changeGroup ? ` data-change-group='${changeGroup}'` : '';\n");
            html.append("  return `<div class='line ${className}'${groupAttr}><span class='line-number'>${lineNo}</span><span class='line-content'>${content}</span></div>`;\n");
            html.append("}\n");

            // Collect diff groups for highlighting and navigation
            html.append("function collectDiffGroups() {\n");
            html.append("  diffGroups = [];\n");
            html.append("  const container = document.getElementById('diff-container');\n");
            html.append("  const seenGroups = new Set();\n");

            // Get all elements with data-change-group attributes
            html.append("  // Get all elements with data-change-group attributes\n");
            html.append("  const elements = document.querySelectorAll('[data-change-group]');\n");

            html.append("  for (const element of elements) {\n");
            html.append("    const groupId = element.getAttribute('data-change-group');\n");
            html.append("    if (!seenGroups.has(groupId)) {\n");
            html.append("      seenGroups.add(groupId);\n");
            html.append("      \n");
            html.append("      // For each unique group, find all elements in that group\n");
            html.append("      const groupElements = document.querySelectorAll(`[data-change-group='${groupId}']`);\n");
            html.append("      if (groupElements.length > 0) {\n");
            html.append("        // Use the first element of each group for navigation\n");
            html.append("        diffGroups.push({\n");
            html.append("          id: groupId,\n");
            html.append("          element: groupElements[0],  // Use first element for scrolling\n");
            html.append("          elements: Array.from(groupElements) // All elements in this group\n");
            html.append("        });\n");
            html.append("      }\n");
            html.append("    }\n");
            html.append("  }\n");

            html.append("  // Sort groups by the position of their first element in the document\n");
            // Orders groups by their on-screen top edge. Elements inside a display:none pane
            // report a top of 0.
            html.append("  diffGroups.sort((a, b) => {\n");
            html.append("    const aRect = a.element.getBoundingClientRect();\n");
            html.append("    const bRect = b.element.getBoundingClientRect();\n");
            html.append("    return aRect.top - bRect.top;\n");
            html.append("  });\n");
            html.append("  currentDiff = -1; // Reset current diff position\n");
            html.append("}\n");

            // Navigation between diff groups
            html.append("function navigate(next) {\n");
            // With no groups nothing happens, and the counter keeps reading No changes.
            html.append("  if (!diffGroups.length) return;\n");

            html.append("  // Clear current highlighting\n");
            html.append("  if (currentDiff >= 0 && currentDiff < diffGroups.length) {\n");
            html.append("    diffGroups[currentDiff].elements.forEach(el => {\n");
            html.append("      el.classList.remove('current-diff');\n");
            html.append("    });\n");
            html.append("  }\n");

            html.append("  // Move to next/previous diff group\n");
            html.append("  if (next) {\n");
            // Indices wrap around. With 3 groups, Next from -1 gives 0 and from 2 gives 0, while
            // Previous from 0 gives 2 and from the initial -1 gives 1.
            html.append("    currentDiff = (currentDiff + 1) % diffGroups.length;\n");
            html.append("  } else {\n");
            html.append("    currentDiff = (currentDiff - 1 + diffGroups.length) % diffGroups.length;\n");
            html.append("  }\n");

            html.append("  // Highlight all elements in the current group\n");
            html.append("  const currentGroup = diffGroups[currentDiff];\n");
            html.append("  currentGroup.elements.forEach(el => {\n");
            html.append("    el.classList.add('current-diff');\n");
            html.append("  });\n");

            html.append("  // Get the visible pane - either new-pane in unified view or both panes in split view\n");
            html.append("  const container = document.getElementById('diff-container');\n");
            html.append("  const isUnified = container.classList.contains('unified-view');\n");

            html.append("  // Find the element to scroll to based on the view mode\n");
            html.append("  let elementToScroll;\n");
            // In unified view a group's first element may sit in the hidden old pane, which has no
            // visible box to scroll to. The first element inside the new pane is therefore
            // preferred, with the group's first element as the fallback.
            html.append("  if (isUnified) {\n");
            html.append("    // In unified view, we need the element that's in the new-pane (the only visible one)\n");
            html.append("    const newPane = document.getElementById('new-pane');\n");
            html.append("    const visibleElements = currentGroup.elements.filter(el => \n");
            html.append("      newPane.contains(el));\n");
            html.append("    // If we found elements in the new-pane, use the first one\n");
            html.append("    elementToScroll = visibleElements.length > 0 ? visibleElements[0] : currentGroup.element;\n");
            html.append("  } else {\n");
            html.append("    // In split view, use the original logic\n");
            html.append("    elementToScroll = currentGroup.element;\n");
            html.append("  }\n");

            html.append("  // Scroll the element into view\n");
            html.append("  elementToScroll.scrollIntoView({ behavior: 'smooth', block: 'center' });\n");
            html.append("  updateCounter();\n");
            html.append("}\n");

            // Shows currentDiff plus one, so before any navigation it reads Change 0 of N.
            html.append("function updateCounter() {\n");
            html.append("  const counter = document.getElementById('diff-counter');\n");
            html.append("  if (diffGroups.length > 0) {\n");
            html.append("    counter.textContent = `Change ${currentDiff + 1} of ${diffGroups.length}`;\n");
            html.append("  } else {\n");
            html.append("    counter.textContent = 'No changes';\n");
            html.append("  }\n");
            html.append("}\n");

            html.append("</script></head><body>\n");

            // Render HTML structure with panes
            html.append("<div class='container'>\n");
            html.append("  <div class='header'>\n");
            html.append("    <div class='controls'>\n");
            html.append("      <!-- Toggle button with dual inner text spans -->\n");
            html.append("      <label>\n");
            // The checked attribute and the container class below must agree. The load handler
            // reads the class while toggleView reads the checkbox, so a mismatch would start the
            // toggle inverted.
            html.append("        <input type='checkbox' id='checkbox' onclick='toggleView()' " + (splitView ? "checked" : "") + ">\n");
            html.append("        <span class='label'>\n");
            html.append("          <span class='toggle-off'>Unified</span>\n");
            html.append("          <span class='toggle-on'>Split</span>\n");
            html.append("        </span>\n");
            html.append("      </label>\n");
            html.append("      <button class='button' onclick='navigate(false)'>&larr; Previous</button>\n");
            html.append("      <button class='button' onclick='navigate(true)'>Next &rarr;</button>\n");
            html.append("      <span id='diff-counter'></span>\n");
            html.append("    </div>\n");
            html.append("    <div class='revision-info'>\n");
            html.append("    </div>\n");
            html.append("  </div>\n");
            html.append("  <div class='content'>\n");
            html.append("    <div id='diff-container' class='" + (splitView ? "split-view" : "unified-view") + "'>\n");
            // Left pane for old content
            html.append("<div id='old-pane' class='diff-pane'>\n");
            // Titles are escaped before being written into markup. The old pane comes first in
            // document order, so collectDiffGroups meets a group's old-side lines before its
            // new-side lines.
            html.append("  <div class='diff-header'>" + escapeHtml(serverVersion) + "</div>\n");
            html.append("  <div class='diff-content'>\n");
            html.append("  </div>\n");
            html.append("</div>\n");
            // Right pane for new content
            html.append("<div id='new-pane' class='diff-pane'>\n");
            html.append("  <div class='diff-header'>" + escapeHtml(localchanges) + "</div>\n");
            html.append("  <div class='diff-content'>\n");
            html.append("  </div>\n");
            html.append("</div>\n");
            html.append("    </div>\n");
            html.append("  </div>\n");
            html.append("</div></body></html>");

            return html.toString();
        } catch (Exception e) {
            // getMessage can return null, and String.valueOf turns that into the text null before
            // escaping, because escapeHtml calls replace on its argument.
            return "<html><body>Error generating diff: " + escapeHtml(String.valueOf(e.getMessage())) + "</body></html>";
        }
    }

    public static String generateHtmlDiff(String oldJson, String newJson, String oldTitle, String newTitle, boolean splitView) {

        // StringUtils.isEmpty is true only for null and the empty string, so a title of spaces is
        // used as given. An empty title resets the field to its default instead of keeping the
        // previous call's title.
        if (!StringUtils.isEmpty(oldTitle)) {
            serverVersion = oldTitle;
        } else {
            serverVersion = "Server Version";
        }

        if (!StringUtils.isEmpty(newTitle)) {
            localchanges = newTitle;
        } else {
            localchanges = "Local Changes";
        }

        // The fields are assigned first because the three-argument method reads them while it
        // writes the pane headers.
        return generateHtmlDiff(oldJson, newJson, splitView);
    }

    /**
     * Reads WORKFLOW_DEFINITION.REVISION_ID with json-simple and returns it as text. Any failure
     * yields 0, including unparsable input, a root that is not an object, or a missing key that
     * makes the lookup hit null.
     */
    private static String getWorkflowRevisionId(String json) {
        try {
            JSONParser parser = new JSONParser();
            JSONObject jsonObj = (JSONObject) parser.parse(json);
            JSONObject workflowDef = (JSONObject) jsonObj.get("WORKFLOW_DEFINITION");
            return workflowDef.get("REVISION_ID").toString();
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * & must be replaced first; otherwise the ampersands in the entities added later would be
     * escaped again, turning "<" into "&amp;lt;" instead of "&lt;".
     */
    private static String escapeHtml(String text) {
        // Expects non-null text. The title fields are never null here, because they start non-null
        // and the overload replaces null or empty titles with defaults.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#039;");
    }
}
