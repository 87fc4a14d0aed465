/*
 * english.js: the app's own script, added to every lesson page by Util.changedHeaderHtml.
 * FillQuestionFragment calls setExactlyAllowDeny, disableAll, checkFill and checkEdit, and this
 * script answers through the fragment's "JSInterface": isFilled / isEdited while the blanks fill
 * up, showText with what was checked, getResult with the grade.
 * Blanks: span.android-data-fill (word bank, Hint) or input.android-data-edit (typing); their
 * attribute android-data-fill holds the accepted answers, separated by "|".
 * Comparison: unless Exactly, letter case and repeated spaces do not count; the characters of
 * Allow are ignored on both sides; an answer holding a character of Deny is wrong.
 */
(function () {
    var exactly = false, allow = '', deny = '', disabled = false, current = null;

    function bridge() {
        return window.JSInterface;
    }

    function all(selector) {
        return Array.prototype.slice.call(document.querySelectorAll(selector));
    }

    function blanks() {
        return all('span.android-data-fill');
    }

    function edits() {
        return all('input.android-data-edit');
    }

    function norm(s) {
        for (var i = 0; i < allow.length; i++) {
            s = s.split(allow.charAt(i)).join('');
        }
        s = s.trim();
        return exactly ? s : s.replace(/\s+/g, ' ').toLowerCase();
    }

    function matches(value, answers) {
        for (var i = 0; i < deny.length; i++) {
            if (value.indexOf(deny.charAt(i)) > -1) return false;
        }
        var list = (answers || '').split('|');
        for (var j = 0; j < list.length; j++) {
            if (norm(list[j]) === norm(value)) return true;
        }
        return false;
    }

    function select(blank) {
        if (current) current.classList.remove('android-active');
        current = blank;
        if (blank) blank.classList.add('android-active');
    }

    function firstEmpty() {
        var b = blanks();
        for (var i = 0; i < b.length; i++) {
            if (!b[i].textContent) return b[i];
        }
        return null;
    }

    function allFilled(values) {
        for (var i = 0; i < values.length; i++) {
            if (!values[i].trim()) return false;
        }
        return values.length > 0;
    }

    function reportFilled() {
        var b = blanks().map(function (e) { return e.textContent; });
        if (bridge()) bridge().isFilled(allFilled(b));
    }

    function reportEdited() {
        var e = edits().map(function (e) { return e.value; });
        if (bridge()) bridge().isEdited(allFilled(e));
    }

    // A bank word goes into the selected blank (or the first empty one) and leaves the bank.
    function onWord(word) {
        if (disabled || word.style.visibility === 'hidden') return;
        var blank = current && !current.textContent ? current : firstEmpty();
        if (!blank) return;
        blank.textContent = word.getAttribute('android-data-fill');
        blank.androidWord = word;
        word.style.visibility = 'hidden';
        select(firstEmpty());
        reportFilled();
    }

    // A tapped blank gives its word back to the bank and becomes the selected blank.
    function onBlank(blank) {
        if (disabled) return;
        if (blank.textContent) {
            if (blank.androidWord) blank.androidWord.style.visibility = '';
            blank.androidWord = null;
            blank.textContent = '';
            reportFilled();
        }
        select(blank);
    }

    function check(elements, valueOf) {
        var ok = true, said = [];
        elements.forEach(function (e) {
            var value = valueOf(e), right = matches(value, e.getAttribute('android-data-fill'));
            e.classList.add(right ? 'android-true' : 'android-false');
            ok = ok && right;
            said.push(value);
        });
        if (bridge()) {
            bridge().showText(said.join(' | '));
            bridge().getResult(ok);
        }
    }

    window.setExactlyAllowDeny = function (settings) {
        var parts = String(settings).split(',');
        exactly = parts[0] === 'true';
        allow = parts[1] || '';
        deny = parts.slice(2).join(',');
    };

    window.disableAll = function () {
        disabled = true;
        select(null);
        edits().forEach(function (e) { e.readOnly = true; e.blur(); });
    };

    window.checkFill = function () {
        check(blanks(), function (e) { return e.textContent; });
    };

    window.checkEdit = function () {
        check(edits(), function (e) { return e.value; });
    };

    all('span.android-word').forEach(function (w) {
        w.addEventListener('click', function () { onWord(w); });
    });
    blanks().forEach(function (b) {
        b.addEventListener('click', function () { onBlank(b); });
    });
    edits().forEach(function (e) {
        e.addEventListener('input', reportEdited);
    });
    select(firstEmpty());
})();
