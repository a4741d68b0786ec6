/* The functions the console's table decorators call from the links they write. */

/* the console's base: the folder above this script (js/console.js) */
var consoleBase = document.currentScript.src.replace(/js\/console\.js.*$/, '');

/* a delete link: asks with the two texts; the link is followed only when the user agrees */
function confirmation(formId, text1, text2) {
	return confirm(text1 + '\n' + text2);
}

/* a new row's delete link: removes the row of the table that holds the element */
function removeRow(tableId, element) {
	var row = element.closest('tr');
	if (row && document.getElementById(tableId).contains(row)) {
		row.parentNode.removeChild(row);
	}
	return false;
}

/* a details link: opens the page url (relative to the console's base) with the query, centred, in a window named after the link */
function popWindowCntrd(url, query, anchorId) {
	return popWindow(url, query, anchorId, 420, 400);
}

function popWindowCntrdWide(url, query, anchorId) {
	return popWindow(url, query, anchorId, 760, 500);
}

function popWindow(url, query, anchorId, width, height) {
	var left = Math.max(0, (screen.width - width) / 2);
	var top = Math.max(0, (screen.height - height) / 2);
	var w = window.open(consoleBase + url + '?' + query, anchorId,
			'width=' + width + ',height=' + height + ',left=' + left + ',top=' + top + ',scrollbars=yes,resizable=yes');
	if (w) {
		w.focus();
	}
	return false;
}

/* a trading partner value's box: keeps its text to the given length */
function limitText(field, limit) {
	if (field.value.length > limit) {
		field.value = field.value.substring(0, limit);
	}
}
