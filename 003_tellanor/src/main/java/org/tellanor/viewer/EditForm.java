package org.tellanor.viewer;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.tellanor.map.LayerVector;
import org.tellanor.map.Record;

/** Класс формы редактирования
 */
public class EditForm extends ScrollPane implements EditListener
{
    /**
     * Name this form is registered under via setName.
     */
    public static final String EDITFORM = "editform";

    //массив аттрибутов текущего элемнта
    protected String[] row = null;

    //отображать только редактируемые аттрибуты
    public boolean isOnlyEditableShown = false;

        //вектор редактируемых аттрибутов
        private boolean[] fieldEditable = null;

        //показывает были ли отредактированны поля ввода
    public boolean wasEdited = false;

    //панель для размещения полей редактирования
    private Panel panel = null;

    //высота по умолчанию
    private int defHeight = 23;

    //Обработчик событий
    private KeyListener tfKListener = new KeyListener()
                                {
                                    public void keyPressed(KeyEvent e) {}
                                    public void keyReleased(KeyEvent e){}
                                    public void keyTyped(KeyEvent e)
                                    {
                                        // keyTyped fires for character input only, so arrow and
                                        // other action keys do not mark the form edited.
                                        wasEdited = true;
                                    }
                                };

    public EditForm()
    {
        super(SCROLLBARS_ALWAYS);
        setName(EDITFORM);
        setBackground(SystemColor.window);

        panel = new Panel();
        // Null layout means every field is placed by explicit setBounds below.
        panel.setLayout(null);
        panel.setSize(1000,1000);

        this.add(panel);
    }

    /** Rассматривает набор типов полей ввода
     */
    public void loadLabels(String[] storage)
    {
        //удаляем все компоненты с панели
        panel.removeAll();

        // Call only once the form is displayed, because getGraphics returns null before that.
        // fieldEditable must also be set with at least storage.length entries.
        Graphics g = this.getGraphics();

        Font defFont = g.getFont();

        Font isAllowFont = new Font(defFont.getName(), Font.BOLD, defFont.getSize()+1);
        panel.setFont(isAllowFont);

            // Row height is the default font height plus 2 pixels.
            defHeight = g.getFontMetrics().getHeight()+2;
            g.dispose();
        int dx = 2;
            int dy = 2;

        Label label = null;
        Component comp = null;

        // Each shown attribute adds exactly two components, a name label then a value component.
        // The value of the k-th shown attribute is therefore at panel index 2k+1, which updateView
        // and saveFields rely on.
        for(int i = 0; i < storage.length; i++){

                // When only editable attributes are shown, the rows stay packed, so a panel
                // position no longer equals the attribute index.
                if(isOnlyEditableShown == true && fieldEditable[i] == false) continue;

             label = new Label(storage[i]);

             label.setFont(defFont);
             panel.add(label);
             label.setBounds(dx,dy,100,defHeight);

                 if(fieldEditable[i] == true){

                             //Цифра 102 обеспечивает дополнительный зазор между полем и текстом дл отображения
                             TextField tf = new TextField();
                             // The component name carries the attribute index into row, parsed
                             // back when filling and saving.
                             tf.setName(Integer.toString(i));
                             tf.addKeyListener(tfKListener);
                             tf.setEditable(true);
                             panel.add(tf);
                             // The value column starts at dx+102, past the 100-pixel label and a
                             // 2-pixel gap.
                             tf.setBounds(dx+102, dy, 100, defHeight);

                            } else {

                                    comp = new Label();
                                    comp.setName(Integer.toString(i));
                                    comp.setFont(isAllowFont);
                                    panel.add(comp);
                                    comp.setBounds(dx+102, dy, 100, defHeight);
                                }
                             // Rows are spaced defHeight+2 apart.
                             dy += defHeight+2;
                }
    }

    /** Получение и отображение аттрибутов текущего элемента
        */
    public void setFields(String[] row)
    {
     this.row = row;
     wasEdited = false;

     // wasEdited is cleared before the fields are filled, so loading a row never counts as an
     // edit.
     updateView();
    }

//Задаем, что аттрибут можно редактировать
    public void setEditable(int pos)
    {
        if(fieldEditable != null && pos >= 0 && pos < fieldEditable.length) fieldEditable[pos] = true;
    }

//Задаем массив редактируемых аттрибутов
    public void setEditable(boolean[] arg)
    {
        fieldEditable = arg;
    }

    protected void updateView()
    {
        TextField tf = null;
        Label label = null;
        Component comp = null;


        int index = 0;

        Graphics pg = panel.getGraphics();
        FontMetrics fontmetrics = pg.getFontMetrics();
        pg.dispose();
        int maxLenght = 0;

        // Half the component count is the number of label/value pairs. j starts at 1 and steps by
        // 2 to visit only value components.
        int componentnum = panel.getComponentCount()/2;
        int i = 0;
        int j = 1;

        while(i < componentnum){

              comp = panel.getComponent(j);

              if(comp instanceof TextField){

                 tf = (TextField)(comp);
                 index = Integer.parseInt(tf.getName());

                 // row must have an entry for every index stored in a component name.
                 String str = row[index];
                 // With a 60-pixel string plus a 12-pixel "W", the field becomes 82 pixels wide.
                 int strLen = fontmetrics.stringWidth(str + "W")+10; //W на кон. дл учета длиного последнего символа

                    tf.setText(str);
                    tf.setSize(strLen, defHeight);

                    if(strLen > maxLenght) maxLenght = strLen;

             } else {//конвертируем объект в Label lab

                     label = (Label)comp;
                     index = Integer.parseInt(label.getName());

                 String str = row[index];
                 int strLen = fontmetrics.stringWidth(str + "W")+10; //W на кон. дл учета длиного последнего символа

                    label.setText(str);
                    label.setSize(strLen, defHeight);

                    if(strLen > maxLenght) maxLenght = strLen;
             }

             i++;
             j+=2;

        }
        //Нужно установить размер панели, иначе скрол панель не сработает!

        panel.setSize(100 + 2 + 2 + maxLenght, (defHeight + 2)*(row.length));
        // Layout is redone so the scroll pane picks up the new panel size.
        this.doLayout();
        this.repaint();
    }

    /** Сохранение значений редактируемых полей в текущую строку аттрибутов*/
    public void saveFields()
    {
        TextField tf = null;

        Component comp = null;

        int index = 0;
        int maxLenght = 0;

        int componentnum = panel.getComponentCount()/2;

        int j = 1;
        String str = null;

        for(int i = 0 ; i < componentnum; i++){

              comp = panel.getComponent(j);

              // Only text fields write back into row; read-only labels leave their attributes
              // untouched.
              if(comp instanceof TextField){

                 tf = (TextField)(comp);
                 str = tf.getText();
                 index = Integer.parseInt(tf.getName());

                 row[index] = str;
             }
             j+=2;
        }
    }

    public boolean isEdited()
    {
        return wasEdited;
    }

    public String[] getFields()
    {
        return row;
    }

    /** A layer is editable when the metadata name one of its fields as editable. */
    public boolean isEditableLayer(LayerVector layer)
    {
        for(int i = 0; i < layer.getFieldCount(); i++)
            if(layer.getFieldDef(i) != null && layer.getFieldDef(i).editable) return true;
        return false;
    }

    /** The attribute window wrote the saved values into the record: the form holds no edits. */
    public void applyChanges(String id, Record rec)
    {
        wasEdited = false;
    }

    /** The form needs no edit object: the attribute window changes the record itself. */
    public void setEditObject(Object editObject)
    {
    }

    private void rangeCheck(int index)
    {
        if (index >= 0 && index < row.length)
        return;

        throw new IndexOutOfBoundsException(
                                        "Index: "+index+",maximum possible index: "
                                        + (row.length-1));
    }

}
