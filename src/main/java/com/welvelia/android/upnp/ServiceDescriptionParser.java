/*
 * Parses a UPnP service description (an scpd document) into a ServiceDescription using android.sax
 * element listeners driven by an XmlPull SAX driver. parse creates a fresh result, binds listeners
 * for the version, action list and state table, then streams the document. Start listeners create
 * the current Action, Argument, StateVariable or Range in fields, and end listeners attach each to
 * its parent. Because this in-progress state lives in instance fields, one instance can run only
 * one parse at a time. Every element is matched in the given namespace.
 */
package com.welvelia.android.upnp;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.welvelia.android.model.Action;
import com.welvelia.android.model.Argument;
import com.welvelia.android.model.ServiceDescription;
import com.welvelia.android.model.StateVariable;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.sax2.Driver;

public class ServiceDescriptionParser {
  private static final String TAG = ServiceDescriptionParser.class
      .getSimpleName();

  private ServiceDescription device;

  /**
   * A missing required element makes android.sax throw SAXException, which surfaces here as
   * SoapException, as does an incompatible version.
   */
  public ServiceDescription parse(InputStream is, String namespace)
      throws SoapException {
    device = new ServiceDescription();
    final RootElement root = new RootElement(namespace, "scpd");
    bindRoot(root, namespace);
    
    try {
      final XMLReader reader = new Driver();
      reader.setContentHandler(root.getContentHandler());
      final InputSource source = new InputSource(is);
      reader.parse(source);
      // Accepts any 1.x with a non-negative minor: 1.0 and 1.1 pass, 2.0 fails.
      if ((device.getMajor() != 1) || (device.getMinor() < 0)) {
        throw new SoapException(
            "ignoring a service with an incompatible UPnP version: "
                + device.getMajor() + '.' + device.getMinor());
      }
      return device;
    } catch (XmlPullParserException xmle) {
      throw new SoapException(xmle);
    } catch (IOException ioe) {
      throw new SoapException(ioe);
    } catch (SAXException sax) {
      throw new SoapException(sax);
    }
  }

  private void bindRoot(RootElement root, String namespace) {
    // requireChild makes an element mandatory, so a document lacking specVersion, major or minor
    // fails the parse; getChild elements are optional.
    final Element specVersion = root.requireChild(namespace, "specVersion");
    specVersion.requireChild(namespace, "major").setEndTextElementListener(
        new EndTextElementListener() {
          public void end(String body) {
            device.setMajor(Integer.parseInt(body));
          }
        });
    specVersion.requireChild(namespace, "minor").setEndTextElementListener(
        new EndTextElementListener() {
          public void end(String body) {
            device.setMinor(Integer.parseInt(body));
          }
        });

    bindActionList(root, namespace);
    bindServiceStateTable(root, namespace);
  }

  private Action currentAction;

  private void bindActionList(RootElement root, String namespace) {
    // actionList and action are optional, so a service without them parses with no actions added.
    final Element action = root.getChild(namespace, "actionList").getChild(
        namespace, "action");
    action.setElementListener(new ElementListener() {
      public void start(Attributes attributes) {
        // A new Action per action element; the child listeners write into it until end adds it to
        // the description.
        currentAction = new Action();
      }

      public void end() {
        device.addAction(currentAction);
      }
    });

    action.requireChild(namespace, "name").setEndTextElementListener(
        new EndTextElementListener() {
          public void end(String body) {
            currentAction.setName(body);
          }
        });

    bindArgumentList(action, namespace);
  }

  private Argument currentArgument;

  private void bindArgumentList(Element action, String namespace) {
    // argumentList is optional, but once present it needs at least one argument, and each argument
    // must have name, direction and relatedStateVariable.
    final Element argument = action.getChild(namespace, "argumentList")
        .requireChild(namespace, "argument");
    argument.setElementListener(new ElementListener() {
      public void start(Attributes attributes) {
        currentArgument = new Argument();
      }

      public void end() {
        currentAction.addArgument(currentArgument);
      }
    });
    argument.requireChild(namespace, "name").setEndTextElementListener(
        new EndTextElementListener() {
          public void end(String body) {
            currentArgument.setName(body);
          }
        });
    argument.requireChild(namespace, "direction").setEndTextElementListener(
        new EndTextElementListener() {
          public void end(String body) {
            // Values other than exactly in or out (case-sensitive) leave the direction unset.
            if (body.equals("in")) {
              currentArgument.setDirection(Argument.Direction.IN);
            } else if (body.equals("out")) {
              currentArgument.setDirection(Argument.Direction.OUT);
            }
          }
        });
    // The retval element carries no text; its presence alone marks the argument as the return
    // value.
    argument.getChild(namespace, "retval").setEndElementListener(
        new EndElementListener() {
          public void end() {
            currentArgument.setReturnValue(true);
          }
        });
    argument.requireChild(namespace, "relatedStateVariable")
        .setEndTextElementListener(new EndTextElementListener() {
          public void end(String body) {
            currentArgument.setRelatedStateVariable(body);
          }
        });
  }

  private StateVariable currentVariable;
  private StateVariable.Range currentRange;

  private void bindServiceStateTable(RootElement root, String namespace) {
    // Unlike actionList, serviceStateTable and at least one stateVariable are mandatory.
    final Element stateVariable = root.requireChild(namespace,
        "serviceStateTable").requireChild(namespace, "stateVariable");
    stateVariable.setElementListener(new ElementListener() {
      public void start(Attributes attributes) {
        currentVariable = new StateVariable();
        String sendEvents = attributes.getValue("sendEvents");
        // Only an explicit sendEvents="no" changes the flag; any other value or a missing
        // attribute keeps StateVariable's default.
        if ((sendEvents != null) && (sendEvents.equals("no"))) {
          currentVariable.setSendEvents(false);
        }
      }

      public void end() {
        device.addStateVariable(currentVariable);
      }
    });
    stateVariable.requireChild(namespace, "name").setEndTextElementListener(
        new EndTextElementListener() {
          public void end(String body) {
            currentVariable.setName(body);
          }
        });
    stateVariable.requireChild(namespace, "dataType")
        .setEndTextElementListener(new EndTextElementListener() {
          public void end(String body) {
            currentVariable.setDataType(body);
          }
        });
    stateVariable.getChild(namespace, "defaultValue")
        .setEndTextElementListener(new EndTextElementListener() {
          public void end(String body) {
            currentVariable.setDefaultValue(body);
          }
        });

    // allowedValue entries are appended in document order, and a present list must hold at least
    // one.
    stateVariable.getChild(namespace, "allowedValueList")
        .requireChild(namespace, "allowedValue")
        .setEndTextElementListener(new EndTextElementListener() {
          public void end(String body) {
            currentVariable.addAllowedValue(body);
          }
        });

    bindAllowedValueRange(stateVariable, namespace);
  }

  private void bindAllowedValueRange(Element stateVariable, String namespace) {
    // The range is optional; when present, minimum and maximum are required and step is optional.
    final Element range = stateVariable.getChild(namespace,
        "allowedValueRange");
    // currentRange is attached to the current variable only when the range element ends.
    range.setElementListener(new ElementListener() {
      public void start(Attributes attributes) {
        currentRange = new StateVariable.Range();
      }

      public void end() {
        currentVariable.setRange(currentRange);
      }
    });
    range.requireChild(namespace, "minimum").setEndTextElementListener(
        new EndTextElementListener() {
          public void end(String body) {
            try {
              // Text is trimmed first, so " 100 " gives 100; non-numeric text leaves the Range
              // default instead of failing the parse.
              currentRange.setMinimum(Long.valueOf(body.trim()).longValue());
            } catch (NumberFormatException nfe) {
              // ignored
            }
          }
        });
    range.requireChild(namespace, "maximum").setEndTextElementListener(
        new EndTextElementListener() {
          public void end(String body) {
            try {
              // Same trimming and fallback as minimum, parsed as a long.
              currentRange.setMaximum(Long.valueOf(body.trim()));
            } catch (NumberFormatException nfe) {
              // ignored
            }
          }
        });
    range.getChild(namespace, "step").setEndTextElementListener(
        new EndTextElementListener() {
          public void end(String body) {
            try {
              // Parsed as an int, so a value beyond int range falls back like non-numeric text.
              currentRange.setStep(Integer.valueOf(body.trim()));
            } catch (NumberFormatException nfe) {
              // ignored
            }
          }
        });
  }
}
