/*
 * Translates characters typed as text into Android KeyEvent key codes, and decides whether a
 * letter should be sent as uppercase. mapCodeToKeyCode is the entry point. It handles control
 * characters itself and passes every other character to mapCharToKeyCode. That method folds each
 * uppercase letter or shifted symbol onto the key that types it on a standard US keyboard. Shift
 * state isn't carried by the key code; isUppercaseInput supplies the letter case from the two
 * static lock flags.
 */
package app.device2;

import android.annotation.SuppressLint;
import android.view.KeyEvent;

public class KeyCodeMapper {

    /**
     * Static flags shared by every caller in the process. isUppercaseInput reads both, and nothing
     * in this class sets them, so whoever tracks the lock keys must keep them current.
     */
    public static boolean capsLock = false;
    public static boolean shiftLock = false;

    /**
     *  Maps the given character code to an Android key code, or -1 for unsupported control characters.
     */
    @SuppressLint("NewApi")
    public static int mapCodeToKeyCode(int ascii) {
        // The cast keeps only the low 16 bits, so codes above 0xFFFF wrap before any check runs;
        // e.g. 0x10041 becomes 'A'.
        char key = (char) ascii;
        // isISOControl is true for U+0000–U+001F and U+007F–U+009F; those characters never reach
        // the character table.
        if(Character.isISOControl(key)){
            switch(key) {
                case '\t':
                    return KeyEvent.KEYCODE_TAB;
                case '\n':
                    return KeyEvent.KEYCODE_ENTER;
                case '\r':
                    return KeyEvent.KEYCODE_ENTER;
                case '\b':
                    return KeyEvent.KEYCODE_DEL;
                // 127 (DEL) maps to the same KEYCODE_DEL as backspace.
                case 127:
                    return KeyEvent.KEYCODE_DEL;
                case '\u001b':
                    return KeyEvent.KEYCODE_ESCAPE;
                // Any other control character, e.g. U+0007 or U+0085, yields -1, unlike the 0 that
                // mapCharToKeyCode returns for unknown printable characters.
                default:
                    return -1;
            }
        }
        else {
            return mapCharToKeyCode(key);
        }
    }

    /**
     * Maps a character to the key that types it, ignoring case and shift: a letter in either case,
     * or a digit and its shifted symbol, share one key code. Anything not listed, such as 'é',
     * returns 0.
     */
    public static int mapCharToKeyCode(char ch) {
        int keyCode;
        switch (ch) {
            // 97–122 are 'a'–'z' and 65–90 are 'A'–'Z'; e.g. 104 and 72 ('h', 'H') both give
            // KEYCODE_H.
            case 97:
            case 65:
                keyCode = KeyEvent.KEYCODE_A;
                break;
            case 98:
            case 66:
                keyCode = KeyEvent.KEYCODE_B;
                break;
            case 99:
            case 67:
                keyCode = KeyEvent.KEYCODE_C;
                break;
            case 100:
            case 68:
                keyCode = KeyEvent.KEYCODE_D;
                break;
            case 101:
            case 69:
                keyCode = KeyEvent.KEYCODE_E;
                break;
            case 102:
            case 70:
                keyCode = KeyEvent.KEYCODE_F;
                break;
            case 103:
            case 71:
                keyCode = KeyEvent.KEYCODE_G;
                break;
            case 104:
            case 72:
                keyCode = KeyEvent.KEYCODE_H;
                break;
            case 105:
            case 73:
                keyCode = KeyEvent.KEYCODE_I;
                break;
            case 106:
            case 74:
                keyCode = KeyEvent.KEYCODE_J;
                break;
            case 107:
            case 75:
                keyCode = KeyEvent.KEYCODE_K;
                break;
            case 108:
            case 76:
                keyCode = KeyEvent.KEYCODE_L;
                break;
            case 109:
            case 77:
                keyCode = KeyEvent.KEYCODE_M;
                break;
            case 110:
            case 78:
                keyCode = KeyEvent.KEYCODE_N;
                break;
            case 111:
            case 79:
                keyCode = KeyEvent.KEYCODE_O;
                break;
            case 112:
            case 80:
                keyCode = KeyEvent.KEYCODE_P;
                break;
            case 113:
            case 81:
                keyCode = KeyEvent.KEYCODE_Q;
                break;
            case 114:
            case 82:
                keyCode = KeyEvent.KEYCODE_R;
                break;
            case 115:
            case 83:
                keyCode = KeyEvent.KEYCODE_S;
                break;
            case 116:
            case 84:
                keyCode = KeyEvent.KEYCODE_T;
                break;
            case 117:
            case 85:
                keyCode = KeyEvent.KEYCODE_U;
                break;
            case 118:
            case 86:
                keyCode = KeyEvent.KEYCODE_V;
                break;
            case 119:
            case 87:
                keyCode = KeyEvent.KEYCODE_W;
                break;
            case 120:
            case 88:
                keyCode = KeyEvent.KEYCODE_X;
                break;
            case 121:
            case 89:
                keyCode = KeyEvent.KEYCODE_Y;
                break;
            case 122:
            case 90:
                keyCode = KeyEvent.KEYCODE_Z;
                break;
            // Shifted symbols follow the US digit row: ')' with 0, '!' with 1, and so on through
            // '(' with 9.
            case '0':
            case ')':
                keyCode = KeyEvent.KEYCODE_0;
                break;
            case '1':
            case '!':
                keyCode = KeyEvent.KEYCODE_1;
                break;
            case '2':
            case '@':
                keyCode = KeyEvent.KEYCODE_2;
                break;
            case '3':
            case '#':
                keyCode = KeyEvent.KEYCODE_3;
                break;
            case '4':
            case '$':
                keyCode = KeyEvent.KEYCODE_4;
                break;
            case '5':
            case '%':
                keyCode = KeyEvent.KEYCODE_5;
                break;
            case '6':
            case '^':
                keyCode = KeyEvent.KEYCODE_6;
                break;
            case '7':
            case '&':
                keyCode = KeyEvent.KEYCODE_7;
                break;
            case '8':
            case '*':
                keyCode = KeyEvent.KEYCODE_8;
                break;
            case '9':
            case '(':
                keyCode = KeyEvent.KEYCODE_9;
                break;
            case ' ':
                keyCode = KeyEvent.KEYCODE_SPACE;
                break;
            // Punctuation pairs share one key: '"' lands on the apostrophe key, '+' on equals, ':'
            // on semicolon.
            case '"':
            case '\'':
                keyCode = KeyEvent.KEYCODE_APOSTROPHE;
                break;
            case '+':
            case '=':
                keyCode = KeyEvent.KEYCODE_EQUALS;
                break;
            case ',':
            case '<':
                keyCode = KeyEvent.KEYCODE_COMMA;
                break;
            case '-':
            case '_':
                keyCode = KeyEvent.KEYCODE_MINUS;
                break;
            case '.':
            case '>':
                keyCode = KeyEvent.KEYCODE_PERIOD;
                break;
            case '/':
            case '?':
                keyCode = KeyEvent.KEYCODE_SLASH;
                break;
            case '[':
            case '{':
                keyCode = KeyEvent.KEYCODE_LEFT_BRACKET;
                break;
            case '\\':
            case '|':
                keyCode = KeyEvent.KEYCODE_BACKSLASH;
                break;
            case ']':
            case '}':
                keyCode = KeyEvent.KEYCODE_RIGHT_BRACKET;
                break;
            case '`':
            case '~':
                keyCode = KeyEvent.KEYCODE_GRAVE;
                break;
            case ':':
            case ';':
                keyCode = KeyEvent.KEYCODE_SEMICOLON;
                break;
            // Tab and newline only reach this point on a direct call, because mapCodeToKeyCode
            // handles them as control characters first. A direct call with '\r' falls to the
            // default and returns 0.
            case '\t':
                keyCode = KeyEvent.KEYCODE_TAB;
                break;
            case '\n':
                keyCode = KeyEvent.KEYCODE_ENTER;
                break;
            default:
                keyCode = 0;
                break;
        }

        return keyCode;
    }

    // Shift lock inverts caps lock, but only for letters.
    public static boolean isUppercaseInput(int ascii) {

        // Only letters get the inversion. With capsLock and shiftLock both true, 'q' gives false
        // while '5' gives true.
        if (shiftLock && ((ascii >= 97 && ascii <= 122) || ((ascii >= 65 && ascii <= 90)) )) {
            return !capsLock;
        }
        return capsLock;
    }
}
