package com.calnolio.user.example;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.lisa.application.ApplicationConfig;
import com.calnolio.lisa.util.Resources;
import com.calnolio.permission.SecurityManager;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.model.PasswordSecurity;
import com.calnolio.user.database.model.UserFolder;
import com.calnolio.user.database.model.UserGroupFolder;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.database.model.UserModelRoot;
import com.calnolio.user.database.model.UserModelXMLRestoreContext;
import com.calnolio.user.database.model.UserUtil;
import com.calnolio.user.database.model.xml.UserModelMetaInfo;
import com.calnolio.user.server.DatabaseUserSessionHolder;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.concurrent.Callable;

import ln.application.Application;
import ln.base_data.num.Int32;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.imdb.Database;
import ln.imdb.DatabaseAccess;
import ln.imdb.IMDB;
import ln.imdb.string.ModelKey;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

/**
 * Plays the part of the server that hosts the user administration: it registers the application components the parts
 * look up, opens the user model's and the user metadata's IMDBs, and acts as the master session.
 */
public final class ExampleHost {
    public static final Int32 USER_MODEL_MODULE_ID = Int32.valueOf(3);

    private final ExampleSessionHolder sessionHolder = new ExampleSessionHolder();
    private final IMDB userModelImdb;

    public ExampleHost(ExampleServerConfig serverConfig) {
        this(serverConfig, null, null);
    }

    /**
     * Restores the databases from their XML, as the server's restore does: the user metadata from its element (null
     * for a file without one) and the user model from its document (null for a new, empty model).
     */
    public ExampleHost(ExampleServerConfig serverConfig, @Nullable XmlDocument userModelXml, @Nullable LNElement metaDataXml) {
        Application.registerApplicationComponent(ApplicationConfig.APPLICATION_COMPONENT_ID, serverConfig);
        Application.registerApplicationComponent(DatabaseUserSessionHolder.APPLICATION_COMPONENT_ID, sessionHolder);
        actAs(SessionUser.createMasterAndEditor());

        Database database = new Database(new ModelKey("Example"));
        database.open(UserUtil.USER_META_DATA_MODULE_ID, () -> UserMetaDataService.get().createRoot(metaDataXml));
        LNElement metaInfo = userModelXml == null ? null : userModelXml.getRootElement().getChild(UserModelMetaInfo.META_INFO_KEY);
        userModelImdb = database.open(USER_MODEL_MODULE_ID,
                () -> metaInfo == null ? new UserModelRoot() : new UserModelRoot(new UserModelMetaInfo(metaInfo)));
        write(() -> {
            if (userModelXml != null) {
                // each restore starts clean: a failed one may have left its finalizers behind
                new XMLImportFinalizer("EventSourceLegacySequence");
                UserModelXMLRestoreContext.set(new ExampleRestoreContext(userModelXml.getVersionID()));
                try {
                    userModel().importXML(userModelXml);
                    // the event sources of older files are built once the whole model is read
                    XMLImportFinalizer.current("EventSourceLegacySequence").executeAllFinalizer();
                } finally {
                    UserModelXMLRestoreContext.XML_RESTORE_CONTEXT_THREAD_LOCAL.remove();
                }
            } else {
                createUserModel(userModel());
            }
            UserModelRoot.current().modelInitialized();
            return null;
        });
    }

    private static void createUserModel(UserModel userModel) {
        UserGroupFolder userGroupRoot = new UserGroupFolder(201L, Name.NIL);
        userGroupRoot.setSymbol(Symbol.FOLDER_ROOT_16);
        userGroupRoot.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
        userModel.setUserGroupRoot(userGroupRoot);
        UserFolder userRoot = new UserFolder(202L, Name.NIL);
        userRoot.setSymbol(Symbol.FOLDER_GREEN_16);
        userRoot.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
        userModel.setUserRoot(userRoot);
        userModel.setPasswordSecurity(new PasswordSecurity());
    }

    /**
     * @return the user model's XML, with the model root's meta information (the last object ID and domain IDs)
     */
    public XmlDocument exportUserModel() {
        XmlDocument document = new XmlDocument("UserModel");
        read(() -> {
            userModel().exportXML(document);
            document.getRootElement().addChild(UserModelRoot.current().createMetaInfo().getXMLElement());
            return null;
        });
        return document;
    }

    public LNElement exportMetaData() {
        return read(() -> UserModelRoot.current().readFromImdb("export", "example", UserUtil.USER_META_DATA_MODULE_ID,
                () -> UserMetaDataService.get().getXMLElement("UserMetaData")));
    }

    /**
     * Makes the given session the acting one.
     */
    public void actAs(SessionUser sessionUser) {
        sessionHolder.setCurrentSessionUserOid(sessionUser.getObjectID());
        SecurityManager.setCurrent(sessionUser.createSecurityManager());
    }

    public <T> T read(Callable<T> work) {
        return DatabaseAccess.createReadAccess("example", "read", work).execute(userModelImdb);
    }

    public <T> T write(Callable<T> work) {
        return DatabaseAccess.createWriteAccess("example", "write", work).execute(userModelImdb);
    }

    public UserModel userModel() {
        return UserModelRoot.current().getUserModel();
    }
}
