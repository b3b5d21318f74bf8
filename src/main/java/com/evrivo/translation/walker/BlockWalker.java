/*
 * Walks article blocks in order and fills in the links that rendering needs. List items get their
 * list, counter and nesting level; media containers get a parent; switch-state blocks get their
 * enclosing switch; and unchecked switches get titles resolved from option names. visit() expects
 * each block once, in document order, and keeps stacks of open lists, media containers and
 * switches, plus maps of known titles and of switches still waiting for one. reset() clears all of
 * that state so the walker can be reused. listMarker turns a list type, style and item number into
 * a marker string.
 */
package com.evrivo.translation.walker;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.BlockList;
import com.evrivo.translation.block.BlockWithSwitch;
import com.evrivo.translation.block.ListItemBlock;
import com.evrivo.translation.block.ManagedSwitchBlock;
import com.evrivo.translation.block.MediaContainerBlock;
import com.evrivo.translation.block.StyleBlock;
import com.evrivo.translation.block.SwitchBlock;
import com.evrivo.translation.block.SwitchControlBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Basic platform algorithms for block finite state machine.
 */

public abstract class BlockWalker {

    /**
     * Handed out as switchIndex to each switch and switch-control block in visit order, starting
     * from 0 after reset().
     */
    private int blockIndex;

    /**
     * Used only to make a media container that opens right after a closing container its child.
     */
    private BaseBlock lastBlock;

    private final Stack<ListCounter> listStack = new Stack<ListCounter>();

    private final Stack<MediaContainerBlock> mediaStack = new Stack<MediaContainerBlock>();

    /**
     * Pushed by switch blocks whose defaultChecked is false and popped by those whose
     * defaultChecked is true.
     */
    private final Stack<SwitchBlock> switchStack = new Stack<SwitchBlock>();

    /**
     * Maps an option name to the title of the switch control that listed it.
     */
    private final Map<String, String> switchNames = new TreeMap<String, String>();

    /**
     * Unchecked switches whose label had no title yet, grouped by label until a matching option
     * name gets a title.
     */
    private final Map<String, List<StyleBlock>> pendingSwitches = new TreeMap<String, List<StyleBlock>>();

    // Replaces every "\%XX" sequence with the character of hex code XX.
    protected static String unescapeHex(String text) {
        // Each match replaces four characters, the two-character prefix and two hex digits. For
        // example, "a\%41b" becomes "aAb". The search resumes just past the inserted character.
        // Null or empty input is returned as given.
        if (!TextUtils.isEmpty(text)) {
            StringBuilder output = new StringBuilder(text);
            int index = output.indexOf("\\%");
            while (index != -1) {
                output.replace(index, index + 4, Character.toString((char) (Integer.parseInt(output.substring(index + 2, index + 4), 16))));
                index = output.indexOf("\\%", index + 1);
            }
            return output.toString();
        }
        return text;
    }

    /**
     * Greedy subtraction from the largest value, with the subtractive pairs as their own steps.
     * Example: 1994 gives M (994 left), CM (94), XC (4), IV, so the result is "MCMXCIV". Values
     * outside 1 to 3999 return a fixed message text instead.
     */
    private static String toRoman(int number) {
        String retval = "";
        if ((number < 1) || (number > 3999)) {
            return "Invalid Roman Number Value";
        }
        while (number >= 1000) {
            retval += 'M';
            number -= 1000;
        }
        while (number >= 900) {
            retval += "CM";
            number -= 900;
        }
        while (number >= 500) {
            retval += 'D';
            number -= 500;
        }
        while (number >= 400) {
            retval += "CD";
            number -= 400;
        }
        while (number >= 100) {
            retval += 'C';
            number -= 100;
        }
        while (number >= 90) {
            retval += "XC";
            number -= 90;
        }
        while (number >= 50) {
            retval += 'L';
            number -= 50;
        }
        while (number >= 40) {
            retval += "XL";
            number -= 40;
        }
        while (number >= 10) {
            retval += 'X';
            number -= 10;
        }
        while (number >= 9) {
            retval += "IX";
            number -= 9;
        }
        while (number >= 5) {
            retval += 'V';
            number -= 5;
        }
        while (number >= 4) {
            retval += "IV";
            number -= 4;
        }
        while (number >= 1) {
            retval += 'I';
            number -= 1;
        }
        return retval;
    }

    public static String listMarker(BlockList list, int number, int level) {
        String retval = null;

        // Unordered list: a style of '|'-separated names is chosen cyclically by number, so with
        // "disc|circle" item 3 gets "circle". Without a style, the name depends on nesting level.
        // The three shape names become glyphs, "none" becomes empty, and any other name is used as
        // given.
        if (list.listType == 0) {
            if (!TextUtils.isEmpty(list.style)) {
                String[] s = list.style.split("\\|");
                retval = s[number % s.length];
            } else {
                if (level == 0) {
                    retval = "disc";
                } else if (level == 1) {
                    retval = "circle";
                } else {
                    retval = "square";
                }
            }
            if (retval.equals("disc")) {
                retval = "\u25CF";
            } else if (retval.equals("circle")) {
                retval = "\u25CB";
            } else if (retval.equals("square")) {
                retval = "\u25A0";
            } else if (retval.equals("none")) {
                retval = "";
            }
        } else {
            // A positive start shifts ordered numbering. With type 1 and start 5, item 0 becomes 4
            // and shows "5.". With type 2 it counts down: start 5 gives "5.", "4." and so on.
            if (list.start > 0) {
                if (list.listType == 1) {
                    number += list.start - 1;
                } else if (list.listType == 2) {
                    number = list.start - number - 1;
                }
            }
            if (!TextUtils.isEmpty(list.style)) {
                // Letter styles add the number to the first letter, so lower-latin item 2 gives
                // "c". Roman styles convert number+1.
                if (list.style.equals("lower-cyrillic")) {
                    retval = Character.toString((char) ('\u0430' + number));
                } else if (list.style.equals("lower-latin")) {
                    retval = Character.toString((char) ('a' + number));
                } else if (list.style.equals("lower-greek")) {
                    retval = Character.toString((char) ('\u03B1' + number));
                } else if (list.style.equals("lower-roman")) {
                    retval = toRoman(number + 1).toLowerCase();
                } else if (list.style.equals("upper-cyrillic")) {
                    retval = Character.toString((char) ('\u0410' + number));
                } else if (list.style.equals("upper-latin")) {
                    retval = Character.toString((char) ('A' + number));
                } else if (list.style.equals("upper-roman")) {
                    retval = toRoman(number + 1).toUpperCase();
                } else if (list.style.equals("none")) {
                    retval = "";
                }
            }
            // An unknown or empty style falls back to decimal number+1. Any non-empty marker then
            // gets a trailing '.', so "none" stays empty.
            if (retval == null) {
                retval = Integer.toString(number + 1);
            }
            if (retval.length() > 0) {
                retval += ".";
            }
        }
        return retval == null ? "" : retval;
    }

    public boolean visit(BaseBlock b) {
        boolean retval = true;

        // An opening list pushes a new counter. The closing list block pops it and copies the
        // opening list's listType onto itself. A closing block met with an empty stack is ignored.
        if (b.type == BaseBlock.BlockType.EBlockList) {
            BlockList list = (BlockList) b;
            if (!list.closeFlag) {
                listStack.push(new ListCounter(list));
            } else if (listStack.size() > 0) {
                ListCounter counter = listStack.pop();
                list.listType = counter.list.listType;
            }
        } else if ((b.type == BaseBlock.BlockType.EBlockLi) && (listStack.size() > 0)) {
            // The innermost open list numbers the item, and its level is the nesting depth counted
            // from 0.
            listStack.peek().numberItem((ListItemBlock) b, listStack.size() - 1);
        } else if (b.type == BaseBlock.BlockType.EBlockMediaContainer) {
            MediaContainerBlock m = (MediaContainerBlock) b;
            // An opening container is pushed, and becomes the child of a closing container if one
            // came just before it. A closing container takes the popped opening container as its
            // parent.
            if (!m.closeFlag) {
                mediaStack.push(m);
                if ((lastBlock != null) && (lastBlock.type == BaseBlock.BlockType.EBlockMediaContainer)) {
                    MediaContainerBlock mc = (MediaContainerBlock) lastBlock;
                    if (mc.closeFlag) {
                        m.parent = mc;
                    }
                }
            } else if (mediaStack.size() > 0) {
                m.parent = mediaStack.pop();
            }
        } else if ((b.type == BaseBlock.BlockType.EBlockTypeSwitch) || (b.type == BaseBlock.BlockType.EBlockTypeSwitchControl)) {
            // Every switch and switch-control block takes the next blockIndex before the stack is
            // updated.
            SwitchBlock sb = (SwitchBlock) b;
            sb.switchIndex = blockIndex++;
            if (!sb.defaultChecked) {
                switchStack.push(sb);
            } else if (switchStack.size() > 0) {
                switchStack.pop();
            }
            // An unchecked plain switch with managedBy 0 takes its title from switchNames by label
            // if the title is known. Otherwise it waits in pendingSwitches under that label.
            if ((sb.type == BaseBlock.BlockType.EBlockTypeSwitch) && !sb.defaultChecked) {
                StyleBlock sdb = (StyleBlock) sb;
                if (sdb.managedBy == 0) {
                    String switchName = sdb.label;
                    if (switchNames.containsKey(switchName)) {
                        sdb.title = switchNames.get(switchName);
                    } else {
                        List<StyleBlock> ls = pendingSwitches.get(switchName);
                        if (ls == null) {
                            ls = new ArrayList<StyleBlock>();
                            pendingSwitches.put(switchName, ls);
                        }
                        ls.add(sdb);
                    }
                }
            }
        } else if (b.type == BaseBlock.BlockType.EBlockTypeSwitchState && switchStack.size() > 0) {
            BlockWithSwitch bb = (BlockWithSwitch) b;
            bb.switchBlock = switchStack.peek();
        } else if (b.type == BaseBlock.BlockType.EBlockTypeManagedSwitch && switchStack.size() > 0) {
            ManagedSwitchBlock msb = (ManagedSwitchBlock) b;
            SwitchBlock sb = switchStack.peek();
            String optionName = msb.getText();
            if ((!msb.checked) && (!TextUtils.isEmpty(optionName))
                    && (sb.type == BaseBlock.BlockType.EBlockTypeSwitchControl)) {
                SwitchControlBlock scb = (SwitchControlBlock) sb;
                scb.labels.add(optionName);
                String title = scb.title;
                if (title != null) {
                    switchNames.put(optionName, title);
                    List<StyleBlock> ls = pendingSwitches.get(optionName);
                    if (ls != null) {
                        for (StyleBlock sdb : ls) {
                            sdb.title = title;
                        }
                        pendingSwitches.remove(optionName);
                    }
                }
            }
        }

        // Updated for every block, whatever its type. visit() returns true in every case.
        lastBlock = b;

        return retval;
    }

    public abstract BlockWalker prepare();

    public abstract BlockWalker endBuilding();

    public abstract SpannableStringBuilder getResult();

    public abstract String getCaption();

    public void reset() {
        listStack.clear();
        mediaStack.clear();
        switchStack.clear();
        switchNames.clear();
        pendingSwitches.clear();
        lastBlock = null;
        blockIndex = 0;
    }

    /**
     * Per-list item counter. Opening items receive 0, 1, 2 and so on. A closing item block
     * receives the current count without advancing it, so it shares its value with the next
     * opening item.
     */
    private class ListCounter {

        private final BlockList list;

        private int counter;

        ListCounter(BlockList list) {
            this.list = list;
            this.counter = 0;
        }

        void numberItem(ListItemBlock litem, int level) {
            litem.list = list;
            litem.counter = counter;
            litem.index = level;
            if (!litem.closeFlag) {
                counter++;
            }
        }
    }
}
