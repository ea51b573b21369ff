package de.elbevia.picapport.gui.fx.aboutPicapport;

import de.elbevia.picapport.PicApport;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import net.brarara.util.Version;

public class SceneAboutPicapportRootHandler implements Initializable {

    private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    @FXML
    private Button btn_close;

    @FXML
    private Label lVersionTop;

    @FXML
    private Label lCopyRight;

    @FXML
    private Label lCopyRightSub;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setResStrings();

        btn_close.setVisible(false);
        btn_close.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                //NIX TUN!!!
            }
        });
    }

    private void setResStrings(){
        lVersionTop.setText( PicApport.getVersionStringForAbout() );
        String copyStr=Version.getCopyrightString();
        lCopyRight.setText("Engine Elbevia-J-Lib V9 \n"+copyStr);
        // The two bundle entries are joined with a newline so the label shows them on separate
        // lines; a missing key makes getString throw MissingResourceException.
        lCopyRightSub.setText(res.getString("Apache1")+"\n"+res.getString("Apache2"));
    }
}
