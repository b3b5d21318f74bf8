// Functions of the article page: what the article HTML calls and what the app calls through
// "javascript:" URLs. "Android" is the app's bridge (ArticleView.JsBridge).

///// JS FROM SDC /////

// ---- taps ----

// The element and the tap that run the current shdd-onclick code, for handlers that take no
// argument (toggleInput).
var shddTarget = null;
var shddEvent = null;

// Runs the shdd-onclick code of the nearest element that has one (the event is arguments[0],
// "this" is the element). A tap on a word of a [shdd-cref] span looks the word up, unless an
// element around it handles taps itself (shdd-onclick or onclick).
document.addEventListener('click', function (event) {
    var cref = null;
    for (var el = event.target; el && el.nodeType === 1; el = el.parentNode) {
        var code = el.getAttribute('shdd-onclick');
        if (code !== null) {
            shddTarget = el;
            shddEvent = event;
            try {
                new Function(code).call(el, event);
            } catch (e) {
                Android.log('shdd-onclick: ' + e);
            }
            return;
        }
        if (el.hasAttribute('onclick')) {
            return;
        }
        if (cref === null && el.hasAttribute('shdd-cref')) {
            cref = el;
        }
    }
    if (cref !== null) {
        translateWord(cref);
    }
}, false);

// Sends the word of a cref span with the style of its text ("x" + style index of the S<n> class).
function translateWord(cref) {
    var word = cref.textContent.replace(/^\s+|\s+$/g, '');
    if (word.length === 0) {
        return;
    }
    var styled = cref.querySelector('[class^="S"]') || cref;
    var match = /(?:^|\s)S(\d+)(?:\s|$)/.exec(styled.className || '');
    if (!match) {
        return;
    }
    var color = Android.color();
    var oldColor = cref.style.backgroundColor;
    cref.style.backgroundColor = color;
    setTimeout(function () { cref.style.backgroundColor = oldColor; }, 300);
    Android.translate(word, 'x' + match[1]);
}

// ---- scrolling ----

// Height of the floating running heads at the top, which cover the page.
function topOffset() {
    var heads = document.getElementById('running_heads_floating_cntnr');
    if (heads && heads.style.top === '0px') {
        return heads.offsetHeight;
    }
    return 0;
}

function scrollToElement(el) {
    var top = el.getBoundingClientRect().top + window.pageYOffset - topOffset();
    window.scrollTo(0, Math.max(0, top));
}

// Scrolls to the anchor of a label (<a id=name>).
function scrollAnchor(name) {
    var el = document.getElementById(name) || document.getElementsByName(name)[0];
    if (el) {
        reveal(el);
        scrollToElement(el);
    }
}

// Shows and scrolls to the first highlighted word.
function scrollToFirstHighLight() {
    var el = document.querySelector('[shdd-hl]');
    if (el) {
        reveal(el);
        scrollToElement(el);
    }
}

// Opens the hidden blocks and switch states around an element.
function reveal(el) {
    for (var node = el.parentNode; node && node.nodeType === 1; node = node.parentNode) {
        var name = node.getAttribute('name');
        if (name === 'hideblock' || (node.id && node.id.indexOf('hide-body-') === 0)) {
            node.style.display = '';
        } else if (name === 'switchstate' && node.style.display === 'none') {
            var sw = closestSwitch(node.parentNode);
            if (sw) {
                setSwitchState(sw, ownStates(sw).indexOf(node));
            }
        }
    }
}

// ---- hidden blocks ----

function isAbbr(label) {
    return label === 'abbr' || label === 'gram_skeleton';
}

// Shows or hides the body of a hidden block when its head is tapped.
function MyShowHide(headId, bodyId, speed) {
    var body = document.getElementById(bodyId);
    if (!body) {
        return;
    }
    var show = body.style.display === 'none';
    body.style.display = show ? '' : 'none';
    if (show && speed > 0) {
        body.style.opacity = 0;
        body.style.transition = 'opacity ' + speed + 'ms';
        setTimeout(function () { body.style.opacity = 1; }, 0);
    }
}

function setHideBlocks(open) {
    var blocks = document.querySelectorAll('[name="hideblock"]');
    for (var i = 0; i < blocks.length; i++) {
        var abbr = isAbbr(blocks[i].getAttribute('shdd-label'));
        // "abbr" and "gram_skeleton" blocks go the other way.
        blocks[i].style.display = (open !== abbr) ? '' : 'none';
    }
}

function ShowBlocks() {
    setHideBlocks(true);
}

function HideBlocks() {
    setHideBlocks(false);
}

// ---- switches ----

function isSwitch(el) {
    var name = el.getAttribute('name');
    return name === 'switchblock' || name === 'switchcontrol';
}

function closestSwitch(el) {
    while (el && el.nodeType === 1) {
        if (isSwitch(el)) {
            return el;
        }
        el = el.parentNode;
    }
    return null;
}

// The states of a switch, without those of the switches inside it.
function ownStates(sw) {
    var all = sw.querySelectorAll('[name="switchstate"]');
    var states = [];
    for (var i = 0; i < all.length; i++) {
        if (closestSwitch(all[i].parentNode) === sw) {
            states.push(all[i]);
        }
    }
    return states;
}

function getSwitchState(sw) {
    var states = ownStates(sw);
    for (var i = 0; i < states.length; i++) {
        if (states[i].style.display !== 'none') {
            return i;
        }
    }
    return 0;
}

// Shows state n of the switch (counted round) and hides the others.
function setSwitchState(sw, n) {
    var states = ownStates(sw);
    if (states.length === 0 || n < 0) {
        return;
    }
    n = n % states.length;
    for (var i = 0; i < states.length; i++) {
        states[i].style.display = (i === n) ? '' : 'none';
    }
}

function labelsOf(control) {
    var spans = control.querySelectorAll('[name="managedswitch"]');
    var labels = [];
    for (var i = 0; i < spans.length; i++) {
        labels.push(spans[i].getAttribute('shdd-label'));
    }
    return labels;
}

// The switches that follow their label (managed by label), with a label of the list.
function labelledSwitches(labels) {
    var blocks = document.querySelectorAll('[name="switchblock"][shdd-managed-by="0"]');
    var result = [];
    for (var i = 0; i < blocks.length; i++) {
        if (labels.indexOf(blocks[i].getAttribute('shdd-label')) >= 0) {
            result.push(blocks[i]);
        }
    }
    return result;
}

// A control without a group: shows its next state, and the switches of its labels follow.
function OnSwitchControlPressed(control) {
    var n = getSwitchState(control) + 1;
    setSwitchState(control, n);
    n = getSwitchState(control);
    var blocks = labelledSwitches(labelsOf(control));
    for (var i = 0; i < blocks.length; i++) {
        setSwitchState(blocks[i], n);
    }
    Android.onSwitchStateChanged();
}

// A control of a group (radio buttons): the pressed one and the switches of its labels show
// state "selected", the other controls of the group and their switches state "next".
function OnRadioButtonPressed(control, selected, next) {
    var group = control.getAttribute('shdd-radio-group');
    var controls = document.querySelectorAll('[name="switchcontrol"]');
    var i, j;
    for (i = 0; i < controls.length; i++) {
        if (controls[i] === control || controls[i].getAttribute('shdd-radio-group') !== group) {
            continue;
        }
        setSwitchState(controls[i], next);
        var others = labelledSwitches(labelsOf(controls[i]));
        for (j = 0; j < others.length; j++) {
            setSwitchState(others[j], next);
        }
    }
    setSwitchState(control, selected);
    var own = labelledSwitches(labelsOf(control));
    for (j = 0; j < own.length; j++) {
        setSwitchState(own[j], selected);
    }
    Android.onSwitchStateChanged();
}

// The switches that follow the app's settings: those managed by their thematic, and those whose
// thematic the settings manage.
function isThematic(sw) {
    var thematic = parseInt(sw.getAttribute('shdd-thematic'), 10);
    return (sw.getAttribute('name') === 'switchblock' && sw.getAttribute('shdd-managed-by') === '1')
            || Android.isSwitchControlAffectedByAppSettings(thematic);
}

// Applies the app's switch states (a JSON array, one state per thematic); without states every
// such switch shows its next state.
function SwitchBlocks(statesJson) {
    var states = null;
    if (statesJson) {
        try {
            states = JSON.parse(statesJson);
        } catch (e) {
            Android.log('SwitchBlocks: ' + e);
            return;
        }
    }
    var switches = document.querySelectorAll('[name="switchblock"], [name="switchcontrol"]');
    for (var i = 0; i < switches.length; i++) {
        if (!isThematic(switches[i])) {
            continue;
        }
        var thematic = parseInt(switches[i].getAttribute('shdd-thematic'), 10);
        if (states === null) {
            setSwitchState(switches[i], getSwitchState(switches[i]) + 1);
        } else if (thematic < states.length) {
            setSwitchState(switches[i], states[thematic]);
        }
    }
}

// Answers the app with the state of the switches that follow its settings.
function OnSwitchStateInfoRequested(request) {
    var context = {};
    try {
        context = JSON.parse(request);
    } catch (e) {
        Android.log('OnSwitchStateInfoRequested: ' + e);
    }
    var info = {context: context, blocks: [], controls: []};
    var switches = document.querySelectorAll('[name="switchblock"], [name="switchcontrol"]');
    for (var i = 0; i < switches.length; i++) {
        if (!isThematic(switches[i])) {
            continue;
        }
        var entry = {
            thematic: parseInt(switches[i].getAttribute('shdd-thematic'), 10),
            state: getSwitchState(switches[i])
        };
        if (switches[i].getAttribute('name') === 'switchblock') {
            info.blocks.push(entry);
        } else {
            info.controls.push(entry);
        }
    }
    Android.onSwitchBlockInfoReceived(JSON.stringify(info));
}

// ---- favourites ----

function setDisplay(id, display) {
    var el = document.getElementById(id);
    if (el) {
        el.style.display = display;
    }
}

function updateAddToFavouritesBlock(inFavourites) {
    setDisplay('add_to_favourites_btn', inFavourites ? 'none' : 'inline');
    setDisplay('delete_from_favourites_btn', inFavourites ? 'inline' : 'none');
}

// ---- sounds and recording ----

// Gives the sound icon its active look while the sound plays.
function animateSound(el, activeClass, link) {
    var duration = Android.getSoundDuration(link);
    el.classList.add(activeClass);
    setTimeout(function () { el.classList.remove(activeClass); }, duration > 0 ? duration : 1000);
}

function onRecordClick(id) {
    setDisplay('record' + id, 'none');
    setDisplay('play' + id, 'none');
    setDisplay('stoprecord' + id, 'inline');
}

function onStopRecordClick(id) {
    setDisplay('stoprecord' + id, 'none');
    setDisplay('record' + id, 'inline');
    setDisplay('play' + id, 'inline');
}

function onPlayClick(id) {
    setDisplay('play' + id, 'none');
    setDisplay('stopplay' + id, 'inline');
}

function onStopPlayClick(id) {
    setDisplay('stopplay' + id, 'none');
    setDisplay('play' + id, 'inline');
}

// ---- tests ----

// A checkbox answer: a tap beside the box ticks it too.
function toggleInput() {
    var span = shddTarget;
    if (!span) {
        return;
    }
    var input = span.querySelector('input');
    if (input && shddEvent && shddEvent.target !== input) {
        input.checked = !input.checked;
    }
}

// A radio answer: picks it and shows whether it is right (the tick or cross after it). In the
// quiz (DoasQuizFragment's bridge) the answer is reported (value "1" is right) and Next, or Score
// on the last question, is shown.
function VerifyTest(span) {
    var input = span.querySelector('input');
    if (!input) {
        return;
    }
    input.checked = true;
    var radios = document.getElementsByName(input.name);
    for (var i = 0; i < radios.length; i++) {
        var answer = radios[i].parentNode;
        setDisplay('checkImg' + answer.id, answer === span ? 'inline' : 'none');
    }
    if (Android.verifyTest) {
        Android.verifyTest(input.value === '1');
        setDisplay(Android.lastQuestion() ? 'button_score' : 'button_next', 'inline');
    }
}

// ---- page start ----

window.addEventListener('load', function () {
    // The floating running heads must not cover the start or end of the article.
    var heads = document.getElementById('running_heads_floating_cntnr');
    if (heads) {
        if (heads.style.top === '0px') {
            document.body.style.paddingTop = heads.offsetHeight + 'px';
        } else {
            document.body.style.paddingBottom = heads.offsetHeight + 'px';
        }
    }
    // An entry opened with a label (a saved favourite) starts at that label.
    var label = document.body.getAttribute('shdd-entry_label');
    if (label && !document.querySelector('[shdd-hl]')) {
        scrollAnchor(label);
    }
}, false);
