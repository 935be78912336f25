package ru.obvonex.drivers10.fptr.settings;

/**
 * An edit field whose folder is chosen with FolderChooserDialog.
 */
public class OptionItemLineChooseFolder extends OptionItemLineEdit {
    public OptionItemLineChooseFolder(String name, String text, String textHint) {
        super(name, text, textHint);
        type = itemType.itLineChooseFolder;
    }
}
