/*
 * Binds views to annotated fields by reflection and applies the display settings the annotations
 * carry. A constructor takes the declared fields of the target's class, or of its direct
 * superclass, and hands them to initAnonnotation. FindView fields are looked up by id or by field
 * name, and FindViewArray fields by their id list, searching the given view or, when that is null,
 * the context through getType. Each found view gets the optional text size, text color, visibility
 * and click listener before it is stored in the field. Construct it after the layout is set, since
 * lookups run immediately and views not yet present leave fields untouched.
 */
package com.dalnolin.sdk.annontation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class CustomAnnontation {
    /**
     * getDeclaredFields covers only the fields declared in that exact class, of any visibility,
     * and not inherited ones.
     */
    public CustomAnnontation(Context context, Object target, View view) {
        initAnonnotation(context, target, view, target.getClass().getDeclaredFields());
    }
    /**
     * With isSuper true only the direct superclass's fields are bound, for example views declared
     * in a base activity; the subclass's own fields are skipped.
     */
    public CustomAnnontation(Context context, Object target, View view, boolean isSuper) {
        initAnonnotation(context, target, view, (isSuper ? target.getClass().getSuperclass() : target.getClass()).getDeclaredFields());
    }
    /**
     * Resolves an id against whichever of Activity, View or Dialog the object is, and returns null
     * for any other object.
     */
    private View getType(Object context, int id) {
        View view = null;
        if (context instanceof Activity) {
            view = ((Activity) context).findViewById(id);
        } else if (context instanceof View) {
            view = ((View) context).findViewById(id);
        } else if (context instanceof Dialog) {
            view = ((Dialog) context).findViewById(id);
        }
        return view;
    }
    /**
     * Each field is handled on its own. Per-field reflection errors are printed rather than
     * thrown, except the listener cast and color parsing noted below.
     */
    public void initAnonnotation(
            Context context,
            Object target,
            View view,
            Field[] fields) {
        for (Field field : fields) {
            Annotation annotations[] = field.getAnnotations();
            for (Annotation annotation : annotations) {
                if ( annotation instanceof CustomAnnontationInterface.FindView ) {
                    CustomAnnontationInterface.FindView findvi = null;
                    findvi = field.getAnnotation(CustomAnnontationInterface.FindView.class);
                    if (findvi != null) {
                        int vid = findvi.id();
                        //id 값 입력 없으면 R.id.xxx을 자동으로 검출한다.

                        if (vid == 0) {
                            // Falls back to the resource id named like the field, so a field
                            // called title resolves to R.id.title in the context's package.
                            // getIdentifier returns 0 when no such id exists.
                            vid = context.getResources().getIdentifier(field.getName(), "id", context.getPackageName());
                        }
                        // With no id, or no view found, the field keeps its current value and none
                        // of the settings below apply.
                        if (vid == 0) {
                            continue;
                        }
                        View property = null;
                        if (view == null) {
                            property = getType(context, vid);
                        } else {
                            property = view.findViewById(vid);
                        }
                        if (property == null) {
                            continue;
                        }

                        // Sizes are in dip, so textsize 14 sets 14dp.
                        if (findvi.textsize() > 0) {
                            if (property instanceof TextView) {
                                ((TextView) property).setTextSize(TypedValue.COMPLEX_UNIT_DIP, findvi.textsize());
                            } else if (property instanceof Button) {
                                ((Button) property).setTextSize(TypedValue.COMPLEX_UNIT_DIP, findvi.textsize());
                            } else if (property instanceof EditText) {
                                ((EditText) property).setTextSize(TypedValue.COMPLEX_UNIT_DIP, findvi.textsize());
                            }
                        }

                        // Color.parseColor throws IllegalArgumentException on an unparseable
                        // string such as "#12", and nothing here catches it, so binding stops for
                        // all remaining fields.
                        if (findvi.textcolor().length() > 0) {
                            if (property instanceof TextView) {
                                ((TextView) property).setTextColor(Color.parseColor(findvi.textcolor()));
                            } else if (property instanceof Button) {
                                ((Button) property).setTextColor(Color.parseColor(findvi.textcolor()));
                            } else if (property instanceof EditText) {
                                ((EditText) property).setTextColor(Color.parseColor(findvi.textcolor()));
                            }
                        }

                        // The values match View.VISIBLE (0), View.INVISIBLE (4) and View.GONE (8).
                        // Any other value, including the default -1, leaves visibility alone.
                        if (findvi.visible() > -1) {
                            switch (findvi.visible()) {
                                case 0:
                                    property.setVisibility(View.VISIBLE);
                                    break;
                                case 4:
                                    property.setVisibility(View.INVISIBLE);
                                    break;
                                case 8:
                                    property.setVisibility(View.GONE);
                                    break;
                            }
                        }
                        // "this" casts the target itself to a listener, which throws
                        // ClassCastException if the target does not implement
                        // View.OnClickListener. Any other name is read as a public field of the
                        // target (getField also sees inherited public ones), and a missing or
                        // mistyped field is only printed.
                        if(findvi.click().trim().length() > 0) {
                            if (findvi.click().equals("this")) {
                                property.setOnClickListener((View.OnClickListener) target);
                            } else {
                                try {
                                    Field temp_field = target.getClass().getField(findvi.click());
                                    property.setOnClickListener((View.OnClickListener) temp_field.get(target));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        try {
                            // setAccessible lets private fields be written. A field whose type
                            // cannot hold the found view fails here, and the error is printed.
                            field.setAccessible(true);
                            field.set(target, property);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if ( annotation instanceof CustomAnnontationInterface.FindViewArray ) {
                    CustomAnnontationInterface.FindViewArray findvi = null;
                    findvi = field.getAnnotation(CustomAnnontationInterface.FindViewArray.class);
                    if (findvi != null) {
                        // Unlike FindView there is no name fallback and no zero check: each id is
                        // looked up as given.
                        int vid[] = findvi.ids();
                        View property[] = new View[vid.length];
                        int index = 0;
                        // An empty ids list skips the loop, and a zero-length array is still
                        // stored.
                        if(vid.length > 0) {
                            for (int id : vid) {
                                if (view == null) {
                                    property[index] = getType(context, id);
                                } else {
                                    property[index] = view.findViewById(id);
                                }
                                // A missing view leaves a null slot and still advances index, so
                                // slot i of the field always matches ids()[i].
                                if (property[index] == null) {
                                    index++;
                                    continue;
                                }

                                if (findvi.textsize() > 0) {
                                    if (property[index] instanceof TextView) {
                                        ((TextView) property[index]).setTextSize(TypedValue.COMPLEX_UNIT_DIP, findvi.textsize());
                                    } else if (property[index] instanceof Button) {
                                        ((Button) property[index]).setTextSize(TypedValue.COMPLEX_UNIT_DIP, findvi.textsize());
                                    } else if (property[index] instanceof EditText) {
                                        ((EditText) property[index]).setTextSize(TypedValue.COMPLEX_UNIT_DIP, findvi.textsize());
                                    }
                                }

                                if (findvi.textcolor().length() > 0) {
                                    if (property[index] instanceof TextView) {
                                        ((TextView) property[index]).setTextColor(Color.parseColor(findvi.textcolor()));
                                    } else if (property[index] instanceof Button) {
                                        ((Button) property[index]).setTextColor(Color.parseColor(findvi.textcolor()));
                                    } else if (property[index] instanceof EditText) {
                                        ((EditText) property[index]).setTextColor(Color.parseColor(findvi.textcolor()));
                                    }
                                }


                                if (findvi.visible() > -1) {
                                    switch (findvi.visible()) {
                                        case 0:
                                            property[index].setVisibility(View.VISIBLE);
                                            break;
                                        case 4:
                                            property[index].setVisibility(View.INVISIBLE);
                                            break;
                                        case 8:
                                            property[index].setVisibility(View.GONE);
                                            break;
                                    }
                                }
                                if(findvi.click().trim().length() > 0) {
                                    if (findvi.click().equals("this")) {
                                        property[index].setOnClickListener((View.OnClickListener) target);
                                    } else {
                                        try {
                                            Field temp_field = target.getClass().getField(findvi.click());
                                            property[index].setOnClickListener((View.OnClickListener) temp_field.get(target));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                index++;
                            }
                        }

                        // The array is assigned only to array-typed fields. It is copied into an
                        // array of the field's element type, e.g. TextView[]. A view of another
                        // type makes the copy fail, and that is printed.
                        if (field.getType().isArray() ) {
                            try {
                                field.setAccessible(true);
                                Object typed = Array.newInstance(field.getType().getComponentType(), property.length);
                                System.arraycopy(property, 0, typed, 0, property.length);
                                field.set(target, typed);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
}
