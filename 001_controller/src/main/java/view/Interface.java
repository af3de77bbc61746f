package view;

import controller.Controller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Event handler and panel builder for the chat window. All widgets are public fields and are null
 * until createComponents has run.
 */
public class Interface extends JFrame implements ActionListener, WindowListener {
    private static final long serialVersionUID = 1L;

    public Controller controller ;

    //attributes
    public JLabel Pseudolabel;
    public JLabel ChangePseudolabel;
    public JTextField ChangePseudotextField;

    public JTextArea MessagetextArea;
    public JTextField MessagetextField;
    public JScrollPane scrollpane;

    public JButton RemoteUserButton;
    public JComboBox<String> RemoteUserbox;

    public JButton CloseConversationButton;

    static final String LOOKANDFEEL = "System";

    public Interface(Controller pcontrol) {
    	this.controller = pcontrol;
    	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    	addWindowListener(new WindowAdapter() {
    		public void windowClosing(WindowEvent e) {
    			System.out.println("Window closing");
    		}
    	});
    }

    public Component createComponents () {
    	JPanel changePseudoPanel = new JPanel(new GridLayout(1,0));
    	//1st JPanel
    	ChangePseudolabel = new JLabel ("Change nickname : ");
    	changePseudoPanel.add(ChangePseudolabel);
    	ChangePseudotextField = new JTextField();
    	ChangePseudotextField.setColumns(10);
    	ChangePseudotextField.addActionListener(this);
    	changePseudoPanel.add(ChangePseudotextField);

    	Pseudolabel = new JLabel ("Nickname : " + this.controller.getMyUser().getPseudo() );
    	Pseudolabel.setLabelFor(ChangePseudotextField);


    	//2nd Jpanel
    	RemoteUserButton = new JButton("Start session");
    	RemoteUserButton.addActionListener(this);

    	// The combo box is filled once from the controller here. Later changes to the user list
    	// reach it only through updateActiveUsers.
    	String[] pseudotab = controller.askUpdateActiveUsers();

    	RemoteUserbox = new JComboBox<String>(pseudotab);
    	RemoteUserbox.setEditable(true);
    	RemoteUserbox.addActionListener(this);
    	RemoteUserbox.setVisible(false);

    	CloseConversationButton = new JButton("Close session");
    	CloseConversationButton.addActionListener(this);
    	CloseConversationButton.setVisible(false);

    	JPanel userListsPanel = new JPanel(new GridLayout(1,0));
    	userListsPanel.add(RemoteUserButton);
    	userListsPanel.add(RemoteUserbox);
    	userListsPanel.add(CloseConversationButton);

    	//3rd JPanel
    	MessagetextField = new JTextField();
    	MessagetextField.setColumns(10);
    	MessagetextField.addActionListener(this);

    	MessagetextArea = new JTextArea("Chat");
    	scrollpane = new JScrollPane();
    	scrollpane.getViewport().add(MessagetextArea);
    	scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    	// The height of 60 is only a preferred size. BorderLayout.CENTER gives the scroll pane
    	// whatever space is left in the 400x300 frame.
    	scrollpane.setPreferredSize(new Dimension(600, 60));

    	MessagetextField.setVisible(false);
    	MessagetextArea.setVisible(false);
    	scrollpane.setVisible(false);

    	// Placeholder handling: "Your message" in gray stands for an empty field. A real message
    	// that is exactly "Your message" is also cleared when the field gains focus.
    	MessagetextField.addFocusListener(new FocusListener() {
    		@Override
    		public void focusGained(FocusEvent e) {
    			if (MessagetextField.getText().equals("Your message")) {
    				MessagetextField.setText("");
    				MessagetextField.setForeground(Color.BLACK);
    			}
    		}

    		@Override
    		public void focusLost(FocusEvent e) {
    			if (MessagetextField.getText().isEmpty()) {
    				MessagetextField.setForeground(Color.GRAY);
    				MessagetextField.setText("Your message");
    			}
    		}
    	});

    	//compose les Panels
    	JPanel header = new JPanel(new GridLayout(0,1));

    	header.add(Pseudolabel);
    	header.add(changePseudoPanel);
    	header.add(userListsPanel);

    	//final pane
    	JPanel pane = new JPanel(new BorderLayout());
        pane.add(header, BorderLayout.NORTH);
        pane.add(scrollpane, BorderLayout.CENTER);
        pane.add(MessagetextField, BorderLayout.SOUTH);


        pane.setBorder(BorderFactory.createEmptyBorder(30,30,10,30));

    	return pane;
    }

    public void actionPerformed(ActionEvent e) {
    	//a faire : interragir avec les fonctions du controller quil faut pour que les actions ai un sens
    	if(e.getSource() == ChangePseudotextField) {
    		//get input once the ChangePseudo entered
    		String Textinput = ChangePseudotextField.getText();
    		//change the label including the chosen new pseudo
    		Pseudolabel.setText("Your current username is: " + Textinput);
    		try {
				// changePseudo takes no argument, so the new name has to be read by the controller
				// from this field.
				controller.changePseudo();
			} catch (IOException e1) {
				System.out.println("Error in change pseudo\n");
				e1.printStackTrace();
			}

    	} else if (e.getSource() == MessagetextField) {
    		//get the input once the enter key has been pressed into the MessagetextField
    		String Textinput = MessagetextField.getText();
    		//append the new Message into the MessagetextArea
    		MessagetextArea.setText(MessagetextArea.getText() + "\n" +this.controller.getMyUser().getPseudo() + " : "+  Textinput);
    		//clean-up / reset MessagetextField
    		MessagetextField.setText("");
    		//call the fn in controller pour "transmettre" le msg
    		controller.askToSend(Textinput);
    	} else if (e.getSource() == RemoteUserButton) {
    		// This only reveals the user list. A session opens once an entry is picked in
    		// RemoteUserbox.
    		RemoteUserbox.setVisible(true);

    	} else if (e.getSource() == CloseConversationButton) {
    		//close the current sess throught the controller
    		controller.askCloseSession();
    		//close the remote user panel
    		MessagetextArea.setVisible(false);
    		scrollpane.setVisible(false);
    		MessagetextField.setVisible(false);
    		CloseConversationButton.setVisible(false);
    	}else if (e.getSource()==RemoteUserbox) {
    		//ouvre une session avec l'utilisateur selectionne dans la combo box
    		int selectedUsernb = RemoteUserbox.getSelectedIndex() ;

    		//demande au controller d'ouvrir la session avec l'utilisateur selectionne et recupere l'historique
    		String history = controller.askOpenSession(selectedUsernb);
    		MessagetextArea.setText(history); //display history
    		MessagetextField.setVisible(true);
    		scrollpane.setVisible(true); //afficher panel
    		MessagetextArea.setVisible(true);
    		CloseConversationButton.setVisible(true);
        }

    }

    private static void initLookAndFeel() {
        String lookAndFeel = null;

        // LOOKANDFEEL is a compile-time constant "System", so only the system branch runs. The
        // other branches apply only if the constant is edited.
        if (LOOKANDFEEL != null) {
            if (LOOKANDFEEL.equals("Metal")) {
                lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
            } else if (LOOKANDFEEL.equals("System")) {
                lookAndFeel = UIManager.getSystemLookAndFeelClassName();
            } else if (LOOKANDFEEL.equals("Motif")) {
                lookAndFeel
                   = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
            } else if (LOOKANDFEEL.equals("GTK+")) {
                lookAndFeel
                    = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
            } else {
                System.err.println("Unexpected value of LOOKANDFEEL specified: "
                                   + LOOKANDFEEL);
                lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
            }

            // On any failure the current look and feel stays in place, and startup goes on.
            try {
                UIManager.setLookAndFeel(lookAndFeel);
            } catch (ClassNotFoundException e) {
                System.err.println("Couldn't find class for specified look and feel:"
                                   + lookAndFeel);
                System.err.println("Did you include the L&F library in the class path?");
                System.err.println("Using the default look and feel.");
            } catch (UnsupportedLookAndFeelException e) {
                System.err.println("Can't use the specified look and feel ("
                                   + lookAndFeel
                                   + ") on this platform.");
                System.err.println("Using the default look and feel.");
            } catch (Exception e) {
                System.err.println("Couldn't get specified look and feel ("
                                   + lookAndFeel
                                   + "), for some reason.");
                System.err.println("Using the default look and feel.");
                e.printStackTrace();
            }
        }
    }



    /**
     * Builds the frame that is actually shown. The Interface instance is never made visible
     * itself; it only creates the content panel and handles its events, and the returned instance
     * is how callers reach notifyNewMessage and updateActiveUsers.
     */
    public static Interface createAndShowGUI(Controller controller) {
        //Make sure we have nice window decorations.
        initLookAndFeel();
        // This is called after the look and feel is set and before the frame is created, so it
        // affects that new frame.
        JFrame.setDefaultLookAndFeelDecorated(true);

        //Create and set up the window.
        JFrame frame = new JFrame("Clavardage App");
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        //Create and set up the content pane.
        Interface app = new Interface(controller);
        Component contents = app.createComponents();
        frame.getContentPane().add(contents,
                                   BorderLayout.CENTER);

        //Set the preferred size of the frame
        frame.setPreferredSize(new Dimension(400, 300));

        //Add a window listener to handle window closing event
        frame.addWindowListener(new WindowAdapter() {
            // Both frames use DO_NOTHING_ON_CLOSE. The first close request runs askForClose and
            // switches the operation to EXIT_ON_CLOSE, which Swing applies to that same request,
            // so the JVM exits.
            public void windowClosing(WindowEvent windowEvent) {
                System.out.println("("+controller.getMyUser().getPseudo()+") Window has been closed");
                controller.askForClose(); //appel fn d'arret du service
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            }
        });

        //Display the window.
        frame.pack();
        frame.setVisible(true);
        return app; // renvoie l'instance de la fenetre
    }

    public void windowOpened(WindowEvent e) {}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
	}

    //appel a l'ajout d'un nouveau msg
	public void notifyNewMessage(String msg) {
		// Each message goes on a new line appended to the current text, so the area grows for the
		// whole session.
		MessagetextArea.setText(MessagetextArea.getText() + "\n" + msg);
	}

	/**
	 * Swapping the model throws away the current selection, and an edited entry in the box is lost
	 * as well.
	 */
	public void updateActiveUsers( ) {
		// Create new combo box model with updated list of active users
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(controller.askUpdateActiveUsers());

		// Set the updated model to the combo box
		RemoteUserbox.setModel(model);
	}

}
