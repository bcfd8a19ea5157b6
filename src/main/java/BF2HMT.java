/*
 * Loads an image, shows it with lines that split it into a 3×3 grid, and exports each grid cell as
 * a greyscale raw heightmap into a chosen level folder. The game folder comes from a registry
 * query at startup or from a Browse dialog. The Mods tree lists that folder's mods folder, and
 * selecting a mod rebuilds the Levels tree. Selecting a level reads its tile sizes from
 * Heightdata.con into pTerrainSize, sTerrainSize and the property table. Export is enabled only
 * while both levelSelected and imageOpened are true. It turns the image 180 degrees, then cuts,
 * converts, scales and writes nine tiles: the centre tile as 16-bit little-endian and the rest as
 * 8-bit.
 */
import com.sun.media.jai.widget.DisplayJAI;

import java.awt.Cursor;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.TreePath;

//
// BF2 HeightMap Conversion Tool
//

public class BF2HMT extends javax.swing.JFrame
{
    // constants
    public final String version = "1.03";
   
    // members
    protected File gamePath = new File(getGameDir());
    /**
     * Built by plain string joining with the platform's separator; when the registry lookup
     * returns "", this resolves against the working directory.
     */
    protected File modsPath = new File(gamePath.getAbsolutePath() + File.separator + "mods");    
    /**
     * Points at the Levels folder of the mod selected in the Mods tree; initComponents and
     * jTree2ValueChanged replace this placeholder before the Levels tree is built from it.
     */
    protected File levelsPath = new File(".");

    /**
     * Level folder last clicked in the Levels tree; every exported tile is written straight into
     * it, replacing any file with the same name.
     */
    protected File selectedLevelPath = new File(".");

    /**
     * Filled from the first heightmap.setSize entry of the level's Heightdata.con and reset to 0
     * when that file can't be read.
     */
    protected int pTerrainSize = 0; // primary heightmap tile size
    protected int sTerrainSize = 0; // secondary tile size    
    /**
     * Row 0 holds the primary size and row 1 the secondary size; setLevel rewrites only column 1
     * of these rows, so the row order must stay as declared.
     */
    protected DefaultTableModel tableModel = new DefaultTableModel(
                    new Object[][] { 
                                     {"Primary Size", new Integer(pTerrainSize)}, 
                                     {"Secondary Size", new Integer(sTerrainSize)} 
                                   },                                        
                    new Object []{"Property", "Value"}                    
                );

    /**
     * Image last opened; process swaps in a rotated copy while tiles are cut and restores this one
     * afterwards.
     */
    protected BufferedImage inputImg;
    protected int width;
    protected int height;
    /**
     * Size of one grid cell in source pixels; tiles are cut at whole multiples of these values.
     */
    protected double thirdWidth, thirdHeight;

    /**
     * Set from the results of setLevel and openImage; both must be true for the export button to
     * be enabled.
     */
    protected boolean levelSelected = false;
    protected boolean imageOpened = false;   
    
    // Declare swing variables
    private javax.swing.JFileChooser dc;
    /**
     * Shows the opened image; jLabel1 to jLabel4 are added to it as 2-pixel grid lines.
     */
    private DisplayJAI displayJAI1;
    private javax.swing.JFileChooser fc;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButtonOpen;
    private javax.swing.JButton jButtonProcess;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JScrollPane jScrollPane5;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JSplitPane jSplitPane2;
    private javax.swing.JTable jTable1;
    /**
     * Static, so it is shared by every instance; every status and error message of this class is
     * appended here.
     */
    private static javax.swing.JTextArea jTextAreaLog;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JTree jTree1;
    private javax.swing.JTree jTree2;
    // End of variables declaration    
    
    //
    // Constructor
    //
    public BF2HMT()
    {        
        // Start GUI
        initComponents();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() 
    {//GEN-BEGIN:initComponents
        fc = new javax.swing.JFileChooser();
        // A second chooser, restricted below to directories, picks the game folder so the image
        // chooser keeps its own settings.
        dc = new javax.swing.JFileChooser();
        jPanel5 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jToolBar1 = new javax.swing.JToolBar();
        jButtonOpen = new javax.swing.JButton();
        jButtonProcess = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel4 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaLog = new javax.swing.JTextArea();
        jPanel6 = new javax.swing.JPanel();
        jSplitPane2 = new javax.swing.JSplitPane();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        displayJAI1 = new DisplayJAI();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jPanel7 = new javax.swing.JPanel();
        jTextField1 = new javax.swing.JTextField();
        jButton1 = new javax.swing.JButton();
        jScrollPane4 = new javax.swing.JScrollPane();
        jTree2 = new javax.swing.JTree();
        jScrollPane3 = new javax.swing.JScrollPane();
        jTree1 = new javax.swing.JTree();
        jScrollPane5 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();

        dc.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);

        getContentPane().setLayout(new java.awt.GridLayout(1, 0));

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("BF2 HeightMap Tool    v" + version);
        // Every resize resets both split dividers to fixed fractions, overriding any position the
        // user dragged.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }
        });

        jPanel5.setLayout(new java.awt.BorderLayout());

        jPanel5.setPreferredSize(new java.awt.Dimension(640, 480));
        jPanel1.setLayout(new java.awt.BorderLayout());

        jButtonOpen.setText("Open...");
        jButtonOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOpenActionPerformed(evt);
            }
        });

        jToolBar1.add(jButtonOpen);

        jButtonProcess.setText("Export to level...");
        // Starts disabled; the image-open and level-selection handlers re-evaluate it each time
        // they run.
        jButtonProcess.setEnabled(false);
        jButtonProcess.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonProcessActionPerformed(evt);
            }
        });

        jToolBar1.add(jButtonProcess);

        jButton2.setText("About");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jToolBar1.add(jButton2);

        jPanel1.add(jToolBar1, java.awt.BorderLayout.CENTER);

        jPanel5.add(jPanel1, java.awt.BorderLayout.NORTH);

        jSplitPane1.setDividerLocation(400);
        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jPanel4.setLayout(new java.awt.BorderLayout());

        jTextAreaLog.setEditable(false);
        jTextAreaLog.setLineWrap(true);
        jScrollPane1.setViewportView(jTextAreaLog);

        jPanel4.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jSplitPane1.setRightComponent(jPanel4);

        jPanel6.setLayout(new java.awt.BorderLayout());

        jSplitPane2.setDividerLocation(500);
        jPanel3.setLayout(new java.awt.BorderLayout());
        
        // The four yellow opaque labels serve as grid lines over the image; they start with zero
        // size and openImage gives them their real bounds.
        jLabel1.setBackground(new java.awt.Color(255, 255, 0));
        jLabel1.setOpaque(true);
        displayJAI1.add(jLabel1);
        jLabel1.setBounds(5, 5, 0, 0);

        jLabel2.setBackground(new java.awt.Color(255, 255, 0));
        jLabel2.setOpaque(true);
        displayJAI1.add(jLabel2);
        jLabel2.setBounds(5, 5, 0, 0);

        jLabel3.setBackground(new java.awt.Color(255, 255, 0));
        jLabel3.setOpaque(true);
        displayJAI1.add(jLabel3);
        jLabel3.setBounds(5, 5, 0, 0);

        jLabel4.setBackground(new java.awt.Color(255, 255, 0));
        jLabel4.setOpaque(true);
        displayJAI1.add(jLabel4);
        jLabel4.setBounds(5, 5, 0, 0);

        jScrollPane2.setViewportView(displayJAI1);

        jPanel3.add(jScrollPane2, java.awt.BorderLayout.CENTER);

        jSplitPane2.setTopComponent(jPanel3);

        jPanel2.setLayout(new javax.swing.BoxLayout(jPanel2, javax.swing.BoxLayout.Y_AXIS));

        jPanel7.setLayout(new javax.swing.BoxLayout(jPanel7, javax.swing.BoxLayout.X_AXIS));

        jPanel7.setBorder(javax.swing.BorderFactory.createTitledBorder("Game Directory"));
        jPanel7.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 49));
        // Read-only, so the game folder changes only through the Browse button.
        jTextField1.setEditable(false);
        jTextField1.setText(gamePath.getAbsolutePath());
        jPanel7.add(jTextField1);

        jButton1.setText("Browse...");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jPanel7.add(jButton1);

        jPanel2.add(jPanel7);

        jScrollPane4.setBorder(javax.swing.BorderFactory.createTitledBorder("Mods"));
        jScrollPane4.setPreferredSize(new java.awt.Dimension(85, 128));
        jTree2.setSelectionRow(1);
        jTree2.setModel(new FileTreeModel(modsPath));
        jTree2.setCellRenderer(new NameTreeCellRenderer());
        // With the root shown, row 1 is the root's first child, so the first mod is selected at
        // startup.
        jTree2.setSelectionRow(1);
        
        // The selection listener is added only after this point, so the startup selection fires no
        // handler and the first mod's Levels path has to be built here by hand.
        levelsPath = new File(getTreePathStr(jTree2.getSelectionPath()) + File.separator + "Levels");        
        
        jTree2.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
            public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
                jTree2ValueChanged(evt);
            }
        });

        jScrollPane4.setViewportView(jTree2);

        jPanel2.add(jScrollPane4);

        jScrollPane3.setBorder(javax.swing.BorderFactory.createTitledBorder("Levels"));
        // The Levels tree starts at the first mod's Levels folder computed above.
        jTree1.setModel(new FileTreeModel(levelsPath));        
        jTree1.setCellRenderer(new NameTreeCellRenderer());
        
        jTree1.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
            public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
                jTree1ValueChanged(evt);
            }
        });

        jScrollPane3.setViewportView(jTree1);

        jPanel2.add(jScrollPane3);

        jScrollPane5.setBorder(javax.swing.BorderFactory.createTitledBorder("Heightmap Properties"));
        jScrollPane5.setPreferredSize(new java.awt.Dimension(462, 128));
        
        jTable1.setModel(tableModel);
        // Disabled so the sizes can't be edited; only setLevel changes them.
        jTable1.setEnabled(false);
        
        jScrollPane5.setViewportView(jTable1);

        jPanel2.add(jScrollPane5);

        jSplitPane2.setRightComponent(jPanel2);

        jPanel6.add(jSplitPane2, java.awt.BorderLayout.CENTER);

        jSplitPane1.setLeftComponent(jPanel6);

        jPanel5.add(jSplitPane1, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel5);

        pack();
    }//GEN-END:initComponents

  private void jButton2ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButton2ActionPerformed
  {//GEN-HEADEREND:event_jButton2ActionPerformed
      // A null parent centres the dialog on the screen rather than on the frame.
      JOptionPane.showMessageDialog(null, "BF2 HeightMap Tool (BF2HMT)\n" +
          "Version " + version + "\n\n" +
          "Alex Example\n" +
          "www.toolmaker.example",
          "About", JOptionPane.INFORMATION_MESSAGE);

  }//GEN-LAST:event_jButton2ActionPerformed

  private void jTree2ValueChanged(javax.swing.event.TreeSelectionEvent evt)//GEN-FIRST:event_jTree2ValueChanged
  {//GEN-HEADEREND:event_jTree2ValueChanged
      // getTreePathStr returns only the last path component plus a separator, so this relies on
      // the node's toString giving a full path.
      String pathStr = getTreePathStr(evt.getNewLeadSelectionPath()) + File.separator + "Levels";

      // When the selection is cleared, the new lead path is null and getTreePathStr returns an
      // empty string, so the path becomes a Levels folder at the filesystem root.
      levelsPath = new File(pathStr);

      jTree1.setModel(new FileTreeModel(levelsPath));
  }//GEN-LAST:event_jTree2ValueChanged

  private void jButton1ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButton1ActionPerformed
  {//GEN-HEADEREND:event_jButton1ActionPerformed

    // The chooser opens at the folder currently shown in the text field.
    dc.setCurrentDirectory(new File(jTextField1.getText()));

    int returnVal = dc.showOpenDialog(this);

    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
        // The chosen game folder replaces the startup one; the Mods tree lists its mods and, as
        // at startup, the first mod is selected so the Levels tree lists that mod's levels.
        gamePath = dc.getSelectedFile();
        modsPath = new File(gamePath.getAbsolutePath() + File.separator + "mods");

        jTextField1.setText( gamePath.getPath() );

        jTree2.setModel( new FileTreeModel(modsPath) );
        jTree2.setSelectionRow(1);
    }


  }//GEN-LAST:event_jButton1ActionPerformed    

  private void jTree1ValueChanged(javax.swing.event.TreeSelectionEvent evt)//GEN-FIRST:event_jTree1ValueChanged
  {//GEN-HEADEREND:event_jTree1ValueChanged
      // The trailing separator that getTreePathStr adds does no harm, because File normalises it
      // away.
      String pathStr = getTreePathStr(evt.getNewLeadSelectionPath());

      selectedLevelPath = new File(pathStr);

      // setLevel runs inside the worker; its Boolean result is read back through get() and decides
      // whether a level counts as selected.
      SwingWorker worker = new SwingWorker(){
        public Object construct(){
          return setLevel(selectedLevelPath.getAbsolutePath());
        }
      };

      worker.start();
      worker.finished();

      // A failed read of Heightdata.con makes this false and disables export even when an image is
      // open.
      levelSelected = ((Boolean) worker.get()).booleanValue();

      jButtonProcess.setEnabled(levelSelected && imageOpened);
  }//GEN-LAST:event_jTree1ValueChanged



  private void formComponentResized(java.awt.event.ComponentEvent evt)//GEN-FIRST:event_formComponentResized
  {//GEN-HEADEREND:event_formComponentResized
      // Fractions of the current size: 90% goes to the image-and-trees area above the log, and 75%
      // goes to the image pane to the left of the trees.
      jSplitPane1.setDividerLocation(0.90f);
      jSplitPane2.setDividerLocation(0.75f);

  }//GEN-LAST:event_formComponentResized

  private void jButtonProcessActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonProcessActionPerformed
  {//GEN-HEADEREND:event_jButtonProcessActionPerformed
    fc.getSelectedFile();

    // Guards against exporting with no image loaded, though the button is normally disabled in
    // that state.
    if (inputImg == null)
    {
      jTextAreaLog.append("ERROR: Please open a file first.\n");
      return;
    }
                 
    int response = JOptionPane.showConfirmDialog (getContentPane(),
      "Warning: This will overwrite the existing heightmaps in \"" +  selectedLevelPath.getName() + "\".\n" +
      "Do you wish to proceed?", "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);


    // Only Yes proceeds; closing the dialog returns a different option and cancels the export.
    if (response == JOptionPane.YES_OPTION)
    {
      SwingWorker worker = new SwingWorker(){
        public Object construct(){
          process("output");
          return null;
        }
      };

      // The wait cursor is set before the worker starts and reset once finished() returns.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      worker.start();
      worker.finished();

      setCursor(Cursor.getDefaultCursor());
    }
  }//GEN-LAST:event_jButtonProcessActionPerformed

  private void jButtonOpenActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonOpenActionPerformed
  {//GEN-HEADEREND:event_jButtonOpenActionPerformed
    int returnVal = fc.showOpenDialog(this);

    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
      // Declared final so the anonymous worker can read it.
      final File file = fc.getSelectedFile().getAbsoluteFile();

      SwingWorker worker = new SwingWorker(){
        public Object construct(){
          return openImage( file.toString() );
        }
      };

      worker.start();
      worker.finished();

      // A failed load makes this false and disables export even when a level is selected.
      imageOpened = ((Boolean) worker.get()).booleanValue();


      jButtonProcess.setEnabled(levelSelected && imageOpened);

    }
  }//GEN-LAST:event_jButtonOpenActionPerformed

  /**
   * @param args the command line arguments
   */
  public static void main(String args[])
  {
      // Builds and shows the frame on the event dispatch thread.
      java.awt.EventQueue.invokeLater(new Runnable() {
          public void run() {
              new BF2HMT().setVisible(true);
          }
      });
  }  

  //************************************************************************//
  // Code                                                                   //
  //************************************************************************//

    public Boolean setLevel(String levelPath)
    {
        // Heightdata.con is looked for directly inside the level folder.
        File heightdataCon = new File(levelPath + File.separator + "Heightdata.con");

        try
        {
            // Only the first two sizes found are used: the first for the centre tile and the
            // second for the eight outer tiles; a file with a single setSize line leaves
            // mapSize[1] at 0.
            int [] mapSize = readMapSize(heightdataCon);

            pTerrainSize = mapSize[0];
            sTerrainSize = mapSize[1];
        }
        catch (Exception e)
        {
            jTextAreaLog.append("ERROR: Couldn't read: " + heightdataCon.toString() + "\n");

            // Any failure, whether a missing file or an unparsable line, zeroes both sizes and the
            // table so sizes from an earlier level aren't kept.
            pTerrainSize = 0;
            sTerrainSize = 0;

            tableModel.setValueAt(new Integer(pTerrainSize), 0, 1);
            tableModel.setValueAt(new Integer(sTerrainSize), 1, 1);

            return new Boolean(false);
        }

        tableModel.setValueAt(new Integer(pTerrainSize), 0, 1);
        tableModel.setValueAt(new Integer(sTerrainSize), 1, 1);

        return new Boolean(true);
    }
    
    /**
     * Scans every line for heightmap.setSize and stores the integer after the first space in file
     * order; slots that are never filled stay 0.
     */
    public int [] readMapSize(File file) throws IOException
    {
        // Holds at most nine matches; a tenth would throw ArrayIndexOutOfBoundsException, which
        // setLevel treats as a failed read.
        int [] values = new int [9];
        int valueIndex = 0;

        FileReader reader = new FileReader(file);
        BufferedReader in = new BufferedReader(reader);
        
        String line = "";
                

        try
        {
            while (true)
            {
                line = in.readLine();
                                    
                if (line == null) break;
            
                // The text counts wherever it appears in the line, not only at its start.
                int index = line.indexOf("heightmap.setSize");            
            
                if (index >= 0)
                {
                    // Expects a single space between tokens; e.g. "heightmap.setSize 1025 ..." yields
                    // 1025, while a double space makes tokens[1] empty and parseInt throws.
                    String tokens[] = line.split(" ");
                
                    values[valueIndex] = Integer.parseInt(tokens[1]);
                    valueIndex++;                
                }
            }
        }
        finally
        {
            // Also reached when parsing throws, so the reader is always closed.
            reader.close();
        }
        
        return values;
    }

    public Boolean openImage(String filename)
    {
        try
        {
            // Loads through JAI's fileload operation, so the readable formats are those JAI
            // handles.
            inputImg = JAI.create("fileload", filename).getAsBufferedImage();
        }
        catch (Exception e)
        {
            // The assignment never completes on failure, so the previously opened image stays in
            // inputImg while the caller sets imageOpened to false.
            jTextAreaLog.append("ERROR: Unknown file type.\n");
            e.printStackTrace();

            return new Boolean(false);
        }

        width = inputImg.getWidth();
        height = inputImg.getHeight();

        // width/3 is integer division done before widening to double: a 1025-pixel width gives
        // 341.0, not 341.67, so the last column or two fall outside every tile.
        thirdWidth = (width/3);
        thirdHeight = (height/3);

        displayJAI1.set(inputImg);

        // Vertical lines sit at one and two thirds across and horizontal lines at one and two
        // thirds down, drawing the tile grid; a width of 900 puts them at x=300 and x=600.
        jLabel1.setBounds(round(thirdWidth), 0, 2, height);
        jLabel2.setBounds(round(thirdWidth*2.0), 0, 2, height);
        jLabel3.setBounds(0, round(thirdHeight), width, 2);
        jLabel4.setBounds(0, round(thirdHeight*2.0), width, 2);

        jTextAreaLog.append("Opened: " + filename + "\n");

        return new Boolean(true);
    }
    
    public void process(String outDir)
    {
        jTextAreaLog.append("Processing...\n");
        
        // inputImg is turned for the tiles and given back as opened afterwards, so every export
        // starts from the same image.
        BufferedImage openedImg = inputImg;
        inputImg = rotate180(inputImg);
        
        // x is the outer loop and y the inner one; processTile catches its own errors, so a
        // failing tile is logged and the remaining tiles still export.
        for (int x=0; x<3; x++)
        {
            for (int y=0; y<3; y++)
            {
                processTile(x, y);
            }
        }

        inputImg = openedImg;

        jTextAreaLog.append("Done!\n");
    }

    public BufferedImage rotate180(BufferedImage src)
    {
        try
        {
            // Uses the width and height fields, so src must be the image openImage measured. Made
            // from src's colour model and raster, so custom image types are turned too.
            BufferedImage biFlip = new BufferedImage(src.getColorModel(), src.getRaster().createCompatibleWritableRaster(width, height),
                                                     src.isAlphaPremultiplied(), null);

            // Scaling by -1 on both axes after translating by (-width, -height) maps a point (x,
            // y) to (width - x, height - y), so the pixel at column 0, row 0 ends up at column
            // width-1, row height-1.
            AffineTransform tx = AffineTransform.getScaleInstance(-1, -1);

            tx.translate(-width, -height);

            // Nearest neighbour copies sample values unchanged, with no blending.
            AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);

            op.filter(src, biFlip);

            return biFlip;
        }
        catch (Exception e)
        {
            jTextAreaLog.append(e.toString());
            // On failure the error is logged and the unrotated image is returned, so the export
            // continues without the turn.
            return src;
        }
    }
    
    public void processTile(int x, int y)
    {
        try
        {        
            // Only the centre cell (1,1) is the primary tile.
            boolean primary = (x == 1 && y == 1);
            int desiredSize;

            if (primary)
            {
                desiredSize = pTerrainSize;
            }
            else
            {
                desiredSize = sTerrainSize;
            }

            // These factors map one grid cell onto the level's tile size: with thirdWidth 341 and
            // a size of 1025, xScale is about 3.006. A size of 0 makes the transform
            // non-invertible, so AffineTransformOp throws and the tile is skipped with the error
            // logged.
            double xScale = desiredSize / thirdWidth;
            double yScale = desiredSize / thirdHeight;

            // The centre tile gets 16-bit grey samples and the outer tiles get 8-bit grey samples.
            int imgType = primary ? BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_BYTE_GRAY;

            // The conversion target keeps the cell's own size; scaling to the level's size happens
            // afterwards.
            BufferedImage output = new BufferedImage(round(thirdWidth),
                                                     round(thirdHeight),
                                                     imgType);

            // Takes cell (x, y) of the rotated image; getSubimage shares its pixels with inputImg.
            BufferedImage cropped = inputImg.getSubimage(round(x*thirdWidth),
                                                         round(y*thirdHeight),
                                                         round(thirdWidth),
                                                         round(thirdHeight));

            // Converts from the source image's colour space to the grey space of the output type.
            ColorConvertOp convertToGrayOp = new ColorConvertOp(inputImg.getColorModel().getColorSpace(),
                                                                      output.getColorModel().getColorSpace(), null);

            // convert to greyscale
            convertToGrayOp.filter(cropped, output);


            // Maps a point (u, v) to ((thirdWidth - u)·xScale, v·yScale), mirroring the tile left
            // to right while keeping it in positive coordinates. After the turn in process, cell
            // x=0 therefore holds the opened image's right third, matching the R1 name.
            AffineTransform tx = AffineTransform.getScaleInstance(-xScale, yScale);
            tx.translate(-thirdWidth, 0);

            AffineTransformOp op = new AffineTransformOp(tx,
                                                         AffineTransformOp.TYPE_NEAREST_NEIGHBOR);

            // scale
            output = op.filter(output, null);
            
            // switch byte order for primary (little endian)
            if (primary)
            {                
                // Rewrites the 16-bit samples so the raw file stores each one low byte first.
                output = switchByteOrder(output);
            }

            String filename = getFilename(x, y);
            // The tile is written straight into the selected level folder, replacing any file with
            // that name.
            File outFile = new File(selectedLevelPath.getAbsolutePath() + File.separator + filename);

            // ImageIO.write returns false rather than throwing when no writer is registered for
            // the given format name.
            ImageIO.write(output, "raw", outFile);
        }
        catch (Exception e)
        {
            // Errors are logged per tile, so the loop in process moves on to the next tile.
            jTextAreaLog.append(e.toString());
        }
     }

    // x = 0, right
    // x = 1, center
    // x = 2, left
    // y = 0, up
    // y = 1, center (primary)
    // y = 2, down
    public String getFilename(int x, int y)
    {
        // primary
        if (x == 1 && y == 1) return "HeightmapPrimary.raw";

        // x picks R1 or L1 and y picks U1 or D1, while the middle value leaves that part empty:
        // (0,1) gives HeightmapSecondary_R1.raw and (2,0) gives HeightmapSecondary_L1U1.raw.
        String yName = "";
        String xName = "";

        if (x == 0) xName = "R1";
        if (x == 2) xName = "L1";
        if (y == 0) yName = "U1";
        if (y == 2) yName = "D1";
        
        return "HeightmapSecondary_" + xName + yName + ".raw";
    }

    public int round(double x)
    {
        // Math.round rounds halves up and the cast narrows the long result, so 341.5 gives 342.
        return (int) Math.round(x);
    }

    public String getTreePathStr(TreePath treePath)
    {
        String pathStr = "";
        try
        {
            // A null path throws here, and the catch turns that into an empty string.
            Object [] paths = treePath.getPath();

            for (int i=0; i<paths.length; i++)
            {
                // Assignment, not append: only the final element survives, followed by a
                // separator.
                pathStr = paths[i].toString() + File.separator;
            }

            return pathStr;
        }
        catch (Exception e)
        {
            return "";           
        }

    }


  // Collects everything a stream produces into a string
  static class StreamReader extends Thread
  {
      private InputStream input;
      private StringWriter writer;

      StreamReader(InputStream input)
      {
          this.input = input;

          writer = new StringWriter();
      }

      public void run()
      {
          try
          {
              int ch;

              // Copies byte by byte until the end of the stream; each byte becomes one char of the
              // same numeric value, with no charset decoding.
              while ((ch = input.read()) != -1)
              {
                  writer.write(ch);
              }
          }
          catch (IOException e)
          {
          }
      }

      String getResult()
      {
          // Complete only after the thread has been joined, as getGameDir does.
          return writer.toString();
      }
  }

  // Reads the game's install directory from the Windows registry
  public String getGameDir()
  {
      final String REGSTR_TOKEN = "REG_SZ";

      try
      {
          // Runs the reg command-line tool to query a single value; any failure to start or read
          // it yields an empty path.
          String queryStr = "reg query \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Electronic Arts\\EA Games\\Battlefield 2\" /v InstallDir";

          Process process = Runtime.getRuntime().exec(queryStr);

          // Output is drained on a separate thread during waitFor, so the process can't stall on a
          // full output pipe.
          StreamReader reader = new StreamReader(process.getInputStream());

          reader.start();

          process.waitFor();
          // The reader may still be copying after the process exits; joining ensures the whole
          // output has been collected before it is read.
          reader.join();

          String result = reader.getResult();

          int tokenIndex = result.indexOf(REGSTR_TOKEN);

          if (tokenIndex == -1)
          {
              return "";
          }

          // The install folder is the text after the REG_SZ type token on the same output line,
          // with surrounding whitespace and the line break trimmed off.
          return result.substring(tokenIndex + REGSTR_TOKEN.length()).trim();
      }
      catch (Exception e)
      {
          return "";
      }
  }

  public BufferedImage switchByteOrder(BufferedImage image) throws Exception
  {
      if (image.getType() != BufferedImage.TYPE_USHORT_GRAY)
        throw new Exception("TYPE_USHORT_GRAY Required");

      int width = image.getWidth();
      int height = image.getHeight();
      WritableRaster raster = image.getRaster();
      // The cast holds because a TYPE_USHORT_GRAY image is backed by a DataBufferUShort.
      DataBufferUShort buffer = (DataBufferUShort) raster.getDataBuffer();
      // getData returns the backing array itself, so the loop edits the image's samples directly.
      short[] pixels = buffer.getData();

      for (int y = 0; y < height; y++)
      {
          for (int x = 0; x < width; x++)
          {
              // The index assumes exactly width samples per row with no padding.
              int offset = y * width + x;
              pixels[offset] = reverseBytes(pixels[offset]);
          }
      }

      raster.setDataElements(0, 0, width, height, pixels);
      
      return image;
  }

  public static short reverseBytes(short value)
  {
      // Swaps the high and low bytes, so 0x1234 becomes 0x3412; masking after sign extension keeps
      // only the wanted bits, so 0xABCD correctly becomes 0xCDAB.
      return (short) (((value & 0xFF00) >> 8) | ((value & 0xFF) << 8));
  }
}
