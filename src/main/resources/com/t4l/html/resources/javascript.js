// Scripts shared by the published pages: page scaling, rollover images and spoken text.
var NS4 = (document.layers);
var IE4 = (document.all);
var pageWidth = 800;
var pageHeight = 600;
// 0 = no scaling, 1 = scale to the window width, 2 = scale to fit the window
var pageScaling = 2;

function initialize(w, h, scaling) {
	pageWidth = w;
	pageHeight = h;
	pageScaling = scaling;
	window.onresize = layout;
}

// Sizes the element with the id "canvas" to the window, keeping the page's proportions.
function layout() {
	var canvas = document.getElementById('canvas');
	if (canvas == null || pageScaling == 0) return;
	var winW = (NS4) ? innerWidth : document.body.clientWidth;
	var winH = (NS4) ? innerHeight : document.body.clientHeight;
	var newW = winW;
	var newH = (winW * pageHeight) / pageWidth;
	if (pageScaling == 2 && newH > winH) {
		newH = winH;
		newW = (winH * pageWidth) / pageHeight;
	}
	canvas.style.width = newW + 'px';
	canvas.style.height = newH + 'px';
}

// Shows another image in the image with the given id (for rollovers).
function swapImage(evt, obj, source) {
	var img = document.getElementById(obj);
	if (img != null) img.src = source;
}

// Speaks the text when the page opens, again and again if loop is "true".
function insertTTS(text, loop) {
	if (!window.speechSynthesis) return;
	var speak = function() {
		var u = new SpeechSynthesisUtterance(text);
		if (loop == "true") u.onend = speak;
		window.speechSynthesis.speak(u);
	};
	window.addEventListener('load', speak);
}
